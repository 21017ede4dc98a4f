/*
 * Shows the bundled EULA page in a WebView with an agree button. Tapping it records acceptance in
 * the settings held by LegalViewModel and moves IntroActivity to the welcome step. Views are bound
 * in onCreateView; onActivityCreated, which runs after it, fetches the view model and attaches the
 * click listener.
 */
package com.cyteria.home.companion.presentation.legal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class EulaFragment extends BaseFragment
        implements View.OnClickListener {

    private LegalViewModel viewModel;

    View agreeButton;
    private WebView eulaWebView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication())
                .getLegalPresenter()).get(LegalViewModel.class);

        // The listener is attached only after viewModel is assigned, because onClick reads its
        // repository.
        agreeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnAgree) {
            IntroActivity activity = (IntroActivity) getActivity();
            // When the fragment is detached getActivity returns null; acceptance is then neither
            // recorded nor followed by the welcome step.
            if(activity != null) {
                // Acceptance is stored before the screen changes, so it is already recorded when
                // the welcome step starts.
                viewModel.getRepository().setAcceptedEula();
                activity.showWelcome();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eula, container, false);

        agreeButton = v.findViewById(R.id.btnAgree);

        eulaWebView = (WebView)v.findViewById(R.id.eulaWebView);
        eulaWebView.loadUrl("file:///android_asset/eula.html");
        // A transparent background lets the layout's own background show behind the page.
        eulaWebView.setBackgroundColor(Color.TRANSPARENT);


        return v;

    }


}
