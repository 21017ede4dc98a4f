/*
 * First welcome screen, with two buttons that hand navigation to the hosting activity: continue
 * moves on to the second welcome step, and learn-more opens the information page. Both buttons are
 * found when the view is inflated and get their listeners in onActivityCreated, after that lookup.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    private View continueButton;
    private View learnMoreButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        continueButton.setOnClickListener(this);
        learnMoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The host must be an IntroActivity: under any other activity, this cast and the one
            // below throw ClassCastException.
            case R.id.btnContinue:
                ((IntroActivity)getActivity()).showWelcomeStep2();
                break;

            case R.id.btnLearnMore:
                ((IntroActivity)getActivity()).showLearnMore();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        continueButton = view.findViewById(R.id.btnContinue);
        learnMoreButton = view.findViewById(R.id.btnLearnMore);
        return view;
    }
}
