/*
 * Shows the screen after a failed pairing. The user session passed in the "extra_user" argument is
 * kept in a PairingFailedViewModel so the support action can hand it back to the hosting activity.
 * The ViewModel's factory comes from the application object's getPairingController(). The two
 * click targets wired in onCreateView share one onClick.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.PresenterCallbacks;

public class PairingFailedFragment extends BaseFragment implements View.OnClickListener {

    private PairingFailedViewModel viewModel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        PairingFailedViewModelFactory factory = app.getPairingController();
        // ViewModelProviders scopes the instance to this fragment, so it survives configuration
        // changes; the argument is still read again on each call.
        viewModel = ViewModelProviders.of(this, factory).get(PairingFailedViewModel.class);

        Bundle args = getArgs();
        // Without the key the stored user is left as it was, which is null on first creation, and
        // the support action then passes null.
        if (args != null && args.containsKey("extra_user")) {
            viewModel.setUser((UserSession) getArgs().getSerializable("extra_user"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retry just goes back, to wherever the activity's back handling leads.
            case R.id.btnRetry:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            // The hosting activity must implement PresenterCallbacks or this cast throws a
            // ClassCastException.
            case R.id.tvSupport:
                ((PresenterCallbacks) getActivity()).onUser(viewModel.getUser());
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pairing_failed, container, false);

        View btnRetry = rootView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        View tvSupport = rootView.findViewById(R.id.tvSupport);
        tvSupport.setOnClickListener(this);
        return rootView;
    }
}
