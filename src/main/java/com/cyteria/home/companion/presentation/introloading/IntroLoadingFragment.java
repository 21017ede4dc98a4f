/*
 * Shows a spinner while the room list for the user passed in the fragment arguments is fetched,
 * then sends the hosting IntroActivity to the next step based on the result. onCreateView binds
 * the progress bar and error views. onActivityCreated then gets the view model through the
 * application's factory, observes its result and hands it the user. Each emitted result goes
 * through handleResult. An empty list leads to pairing, and a first room with no name leads to
 * naming. Any other list finishes the activity, and a missing list shows the error text.
 */
package com.cyteria.home.companion.presentation.introloading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class IntroLoadingFragment extends BaseFragment implements Observer<Result<RoomList>> {

    private IntroLoadingViewModel viewModel;
    private TextView errorMessage;
    private View errorLayout;
    private View progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication())
                .getIntroLoadingPresenter()).get(IntroLoadingViewModel.class);
        // Observing with the view lifecycle means results arrive only while the views bound in
        // onCreateView exist and are started.
        viewModel.getResult().observe(getViewLifecycleOwner(), this);

        // Without an "EXTRA_USER" argument setUser is never called, so the view model's switchMap
        // never runs, no result is delivered and the spinner stays up.
        if(getArgs() != null && getArgs().containsKey("EXTRA_USER")) {
            UserSession user = (UserSession) getArgs().getSerializable("EXTRA_USER");
            viewModel.setUser(user);
        }
    }

    @Override
    public void onChanged(Result<RoomList> result) {
        handleResult(result);
    }

    /**
     * A null result changes nothing on screen, not even the spinner.
     */
    public void handleResult(Result<RoomList> result) {
        //show ui
        if (result != null) {
            progressBar.setVisibility(View.GONE);
            RoomList rooms = result.getValue();
            if (rooms != null) {
                errorLayout.setVisibility(View.GONE);
                if (rooms.isEmpty()) {
                    ((IntroActivity)getActivity()).showPairing();
                } else {
                    // Only the first room is checked: a null name sends that room and the current
                    // user to the naming step, and any name finishes the intro.
                    if(rooms.get(0).getName() == null) {
                        ((IntroActivity)getActivity()).showDeviceName(rooms.get(0), viewModel.getUser());
                    }
                    else {
                        ((IntroActivity)getActivity()).finishWithResult();
                    }
                }
            }
            else {
                // A result with neither rooms nor an error sets null text, which the TextView
                // shows as empty, with the error layout still made visible.
                String msg = (result.getError() != null) ? result.getError().getMessage() : null;
                errorMessage.setText(msg);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro_loading, container, false);
        progressBar = v.findViewById(R.id.progressBar);
        errorLayout = v.findViewById(R.id.errorLayout);
        errorMessage = (TextView)v.findViewById(R.id.errorMsg);
        return v;
    }
}
