/*
 * Last intro step: shows the sign in and sign up buttons and passes a tap to the hosting
 * IntroActivity. The views are found in onCreateView, and their click listeners are set in
 * onActivityCreated.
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

/**
 * Last intro step: offers sign in and sign up, each opened through IntroActivity.
 */
public class SignInSignUpFragment extends BaseFragment implements View.OnClickListener {

    private View signInButton;
    private View signUpButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The buttons were found in onCreateView, which runs before onActivityCreated, so both are
        // already set.
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cast needs the fragment to be hosted by IntroActivity.
        if (v.getId() == R.id.btnSignIn) {
            ((IntroActivity) getActivity()).showLogin();
        } else if (v.getId() == R.id.btnSignUp) {
            ((IntroActivity) getActivity()).showSignUp();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_sign_up, container, false);
        signInButton = view.findViewById(R.id.btnSignIn);
        signUpButton = view.findViewById(R.id.btnSignUp);
        return view;
    }
}
