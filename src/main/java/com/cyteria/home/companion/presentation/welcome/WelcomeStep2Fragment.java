/*
 * Second welcome screen, whose only button asks the hosting IntroActivity to show the sign-in or
 * sign-up screen. The button is found in onCreateView and gets its listener in onActivityCreated.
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

public class WelcomeStep2Fragment extends BaseFragment implements View.OnClickListener {

    private View connectButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored. The cast requires the host to be an
        // IntroActivity.
        if (v.getId() == R.id.btnConnect) {
            ((IntroActivity)getActivity()).showSignInSignUp();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_step_2, container, false);
        connectButton = view.findViewById(R.id.btnConnect);
        return view;
    }
}
