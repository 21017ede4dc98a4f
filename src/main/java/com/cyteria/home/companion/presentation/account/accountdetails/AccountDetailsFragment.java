/*
 * Shows the signed-in account's name and email, with rows that open edit screens, a log-out row
 * and an email-verification indicator. onCreateView binds the views, then onActivityCreated builds
 * the view model through the application's factory, observes the user details (delivered to this
 * fragment's onChanged and then to updateUserDetails) and the current session, passes in the user
 * from the arguments, and shows progress until details arrive. The dialog field tracks one
 * verification dialog at a time, so a session that becomes verified can close it. Clicks are
 * routed by view id either to MainActivity navigation or to dialogs.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.auth.EmailUnverifiedDialog;
import com.cyteria.home.companion.presentation.auth.EmailVerificationSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class AccountDetailsFragment extends BaseFragment
        implements View.OnClickListener, Observer<com.cyteria.home.companion.Result<CareGiverInfo>> {
    private View logOutLayout;
    private View fullNameLayout;
    private View emailLayout;
    private View passwordLayout;
    private View emailVerificationView;
    private View progressBar;
    private AccountDetailsViewModel viewModel;
    /**
     * The verification prompt or "sent" dialog currently tracked; dismissDialog closes it and
     * clears the field, and showVerificationDialog replaces it.
     */
    private Dialog dialog;
    private TextView fullNameView;
    private TextView emailView;

    /**
     * Shows the indicator by restoring its height to its content; hideEmailVerification hides it
     * by shrinking the layout params, not by changing visibility.
     */
    private void showEmailVerification() {
        ViewGroup.LayoutParams params = emailVerificationView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        emailVerificationView.setLayoutParams(params);
    }

    /**
     * Collapses the indicator to 0 by 0 so it takes no space; its click listener stays attached.
     */
    private void hideEmailVerification() {
        ViewGroup.LayoutParams params = emailVerificationView.getLayoutParams();
        params.width = 0;
        params.height = 0;
        emailVerificationView.setLayoutParams(params);
    }

    /**
     * Any tracked dialog is closed first so the field refers only to this one. OK reloads the user
     * so the session observer can hide the indicator once the email reports verified.
     */
    private void showVerificationDialog(String verificationEmail) {
        dismissDialog();
        dialog = new EmailVerificationSentDialog(getActivity());
        EmailVerificationSentDialog sent = (EmailVerificationSentDialog) dialog;
        sent.setMessage(getString(R.string.msg_account_verification, verificationEmail));
        sent.setListener(new EmailVerificationSentDialog.EmailVerificationSentListener() {
            @Override
            public void onOk() {
                viewModel.refreshUser();
                dismissDialog();
            }
        });
        dialog.show();
    }

    /**
     * Can be called repeatedly: it dismisses only a dialog that is showing, and it always clears
     * the field.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * A null message falls back to the generic error text.
     */
    private void showError(String message) {
        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setTitleText(getString(R.string.error));
        final String defaultMessage = getString(R.string.error_occurred);
        final String messageToShow = message == null ? defaultMessage : message;
        errorDialog.setMessageText(messageToShow);
        errorDialog.show();
    }

    /**
     * The prompt is kept in dialog so a verified session closes it. Each press of send registers
     * one more observer on the operation results.
     */
    private void showEmailUnverifiedDialog() {
        dialog = new EmailUnverifiedDialog(getActivity());
        final EmailUnverifiedDialog unverified = ((EmailUnverifiedDialog) dialog);
        unverified.setListener(
                new EmailUnverifiedDialog.EmailUnverifiedListener() {
                    @Override
                    public void onSend() {
                        // Each send observes a new result; the observer ends with the view.
                        viewModel.getOperationResults().observe(getViewLifecycleOwner(),
                                new Observer<AuthResult2>() {
                                    @Override
                                    public void onChanged(AuthResult2 result) {
                                        if (result != null && result.getError() == null) {
                                            // The profile's email once it has loaded, otherwise
                                            // the account's, which the mail went to.
                                            Result<CareGiverInfo> details = viewModel.getUserDetails().getValue();
                                            String verificationEmail =
                                                    details != null && details.getValue() != null && details.getValue().getDetails() != null
                                                            ? details.getValue().getDetails().getEmail()
                                                            : result.getAccount().getEmail();
                                            showVerificationDialog(verificationEmail);
                                        } else {
                                            // The prompt that sent it, even if the tracked dialog was
                                            // closed or replaced meanwhile.
                                            unverified.enableButtons();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onLater() {
                        dismissDialog();
                    }
                });
        dialog.show();
    }

    /**
     * This confirmation is not stored in dialog and cannot be cancelled, so only its two buttons
     * close it; OK closes it before logging out through the view model.
     */
    private void showLogOutDialog() {
        final Dialog logOutDialog = new Dialog(getActivity());
        logOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (logOutDialog.getWindow() != null) {
            logOutDialog.getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    android.graphics.Color.TRANSPARENT));
        }
        logOutDialog.setCancelable(false);
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_log_out, null);
        layout.findViewById(R.id.btnOk).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logOutDialog.dismiss();
                        viewModel.logOut();
                    }
                });
        layout.findViewById(R.id.btnCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logOutDialog.dismiss();
                    }
                });
        logOutDialog.setContentView(layout);
        logOutDialog.show();
    }

    /**
     * The three editable rows stay disabled while details load, so no edit screen opens without
     * data.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        fullNameLayout.setEnabled(false);
        emailLayout.setEnabled(false);
        passwordLayout.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        fullNameLayout.setEnabled(true);
        // A Google user's email row stays disabled, as set up in onActivityCreated.
        emailLayout.setEnabled(!viewModel.isGoogleUser());
        passwordLayout.setEnabled(true);

    }

    /**
     * Success needs the result, its value and the value's details all to be non-null. Anything
     * else, such as a Result whose value is null, hides progress but then disables the three rows
     * again and shows a connection error.
     */
    public void updateUserDetails(@Nullable Result<CareGiverInfo> userInfo) {
        if (userInfo != null && userInfo.getValue() != null && userInfo.getValue().getDetails() != null) {
            UserProfile details = userInfo.getValue().getDetails();
            hideProgress();
            fullNameView.setText(details.getName());
            emailView.setText(details.getEmail());

        } else {
            hideProgress();
            fullNameLayout.setEnabled(false);
            emailLayout.setEnabled(false);
            passwordLayout.setEnabled(false);
            showError(getString(R.string.connection_error));
        }
    }

    /**
     * Listeners are attached here rather than in onCreateView. setUser posts its value, so details
     * are delivered in a later main-thread pass, after the showProgress call at the end has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fullNameLayout.setOnClickListener(this);
        logOutLayout.setOnClickListener(this);
        emailVerificationView.setOnClickListener(this);
        final UserSession user;
        // The session comes from the "extra_user" argument; without it the view model's selected
        // user is not set here, and userDetails emits nothing unless the retained view model
        // already holds a user.
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession) getArgs().getSerializable("extra_user");
        } else {
            user = null;
        }
        CyteriaHomeCompanionApplication app =
                ((CyteriaHomeCompanionApplication) getActivity().getApplication());
        viewModel = ViewModelProviders.of(this, app.getAccountDetailsPresenter())
                .get(AccountDetailsViewModel.class);
        // Bound to the view's lifecycle, so the observer is removed when the view is destroyed.
        viewModel.getUserDetails().observe(getViewLifecycleOwner(), this);
        viewModel.getCurrentUser().observe(getViewLifecycleOwner(), new Observer<UserSession>() {
            @Override
            public void onChanged(UserSession userSession) {
                // The indicator shows only for a session with a user whose email is unverified.
                // Otherwise it is hidden and any tracked dialog is closed, which is how a reload
                // after verification closes the "sent" dialog.
                if (userSession != null && userSession.hasUser() && !userSession.isEmailVerified()) {
                    showEmailVerification();
                } else {
                    hideEmailVerification();
                    if (dialog != null) {
                        dismissDialog();
                    }
                }
            }
        });
        if (user != null) {
            viewModel.setUser(user);
        }
        // A Google user cannot edit email or password here.
        if (viewModel.isGoogleUser()) {
            passwordLayout.setVisibility(View.GONE);
            emailLayout.setEnabled(false);
        } else {
            emailLayout.setOnClickListener(this);
            passwordLayout.setOnClickListener(this);
        }
        showProgress();
    }

    /**
     * Each user-details emission goes straight to updateUserDetails.
     */
    @Override
    public void onChanged(@Nullable Result<CareGiverInfo> userInfo) {
        updateUserDetails(userInfo);
    }

    /**
     * The selected user may be null if none was posted yet; it is passed as-is to the edit
     * screens. No click is handled once the fragment is detached from its activity.
     */
    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        final UserSession user = viewModel.getSelectedUser();
        if (activity != null) {
            switch (view.getId()) {
                case R.id.layoutPassword: {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).openEditPassword(user);
                    }
                    break;
                }
                case R.id.layoutEmail: {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).openEditEmail(user);
                    }
                    break;
                }
                case R.id.layoutFullName: {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).openEditName(user);
                    }
                    break;
                }
                case R.id.layoutLogOut: {
                    showLogOutDialog();
                    break;
                }
                // The verification indicator opens the prompt that offers to resend the mail.
                case R.id.emailVerificationIndication: {
                    showEmailUnverifiedDialog();
                    break;
                }
            }

        }
    }

    /**
     * Only looks up views; all listeners and observers are set in onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_details, container, false);
        fullNameView = (TextView) view.findViewById(R.id.tvFullName);
        emailView = (TextView) view.findViewById(R.id.tvEmail);
        logOutLayout = view.findViewById(R.id.layoutLogOut);
        fullNameLayout = view.findViewById(R.id.layoutFullName);
        emailLayout = view.findViewById(R.id.layoutEmail);
        passwordLayout = view.findViewById(R.id.layoutPassword);
        progressBar = view.findViewById(R.id.progressBar);
        emailVerificationView = view.findViewById(R.id.emailVerificationIndication);
        return view;
    }


}
