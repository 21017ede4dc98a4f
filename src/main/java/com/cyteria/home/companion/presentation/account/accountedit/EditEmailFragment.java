/*
 * Form for changing the account email: a new email, the same email repeated, and the current
 * password. Save becomes enabled once the user load succeeds and, from then on, follows whether
 * all three fields are non-empty. On click the emails are lowercased and trimmed, checked into bit
 * flags, and either field errors are shown or the view model is asked to change the email. The
 * update result comes back through this fragment's onChanged and shows either a success dialog,
 * whose OK reloads the user and goes back, or an error dialog.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.account.PasswordMaskTransformation;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class EditEmailFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener, androidx.lifecycle.Observer<com.cyteria.home.companion.Result<CareGiverInfo>> {
    private EditText passwordField;
    private TextInputLayout passwordLayout, repeatEmailLayout, emailLayout;
    private EditText repeatedEmailField;
    private EditText emailField;
    private View saveButton;
    private View progressBar;

    private EmailEditViewModel viewModel;

    private androidx.lifecycle.Observer<com.cyteria.home.companion.Result<CareGiverInfo>> userLoadObserver;

    private int validateInput(String email, String repeatedEmail, String password) {
        final int _PASSWORD_TOO_SHORT = 2;
        final int _INVALID_EMAIL = 1;
        final int _MISMATCH = 8;
        int result = 0;
        boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!isValidEmail) {
            result |= _INVALID_EMAIL;
        }
        if (!email.equals(repeatedEmail)) {
            result |= _MISMATCH;
        }
        if (password.length() < 6) {
            result |= _PASSWORD_TOO_SHORT;
        }
        return result;
    }

    /**
     * Reads the same bit values; each set bit marks its own field, so with 10 the repeat and
     * password fields both show errors.
     */
    private void showValidationErrors(int errorFlags) {
        if ((errorFlags & 1) != 0) {
            emailLayout.setError("Invalid email address");
        }
        if ((errorFlags & 8) != 0) {
            repeatEmailLayout.setError("Email address mismatch");
        }
        if ((errorFlags & 2) != 0) {
            passwordLayout.setError("Password too short");
        }
    }

    /**
     * Does nothing once the fragment has no activity.
     */
    private void onDialogOk(View view) {
        if (getActivity() != null) {
            // The signed-in user is reloaded before leaving, so its observers get the changed
            // account.
            viewModel.refreshUser();
            getActivity().onBackPressed();
        }
    }

    private void showError(String message) {
        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setTitleText(getString(R.string.error));
        final String defaultMessage = getString(R.string.error_occurred);
        final String messageToShow = message == null ? defaultMessage : message;
        errorDialog.setMessageText(messageToShow);
        errorDialog.show();
    }

    /**
     * Runs before each validation, so fields corrected since the last attempt lose their old
     * messages.
     */
    private void clearErrors() {
        emailLayout.setErrorEnabled(false);
        emailLayout.setError(null);

        repeatEmailLayout.setErrorEnabled(false);
        repeatEmailLayout.setError(null);

        passwordLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
    }

    /**
     * A load counts as successful only when the result, its value and the value's details are all
     * present.
     */
    private boolean isSuccess(com.cyteria.home.companion.Result<CareGiverInfo> result) {
        return result != null && result.getValue() != null && result.getValue().getDetails() != null;
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    /**
     * Save is re-enabled regardless of the field contents.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    public void showSuccessDialog() {
        EmailSentDialog successDialog = new EmailSentDialog(getActivity());
        successDialog.setTitleText(getString(R.string.updated_successfully));
        successDialog.setMessageText(getString(R.string.verification_sent_msg));
        successDialog.setOnOkClickListener(view -> onDialogOk(view));
        successDialog.show();
    }

    /**
     * Null results are ignored. A non-null value means success. Otherwise the message comes from
     * the result's error, falling back to email_update_error when that message is null.
     */
    public void onEmailUpdated(com.cyteria.home.companion.Result<CareGiverInfo> result) {
        if (result != null) {
            hideLoading();
            if (result.getValue() != null) {
                showSuccessDialog();
            } else {
                String message = getString(R.string.email_update_error);
                String errMsg = result.getError().getMessage();
                message = errMsg == null ? message : errMsg;
                showError(message);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String email = emailField.getText().toString().trim();
        String repeat = repeatedEmailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        saveButton.setEnabled(!TextUtils.isEmpty(email)
                && !TextUtils.isEmpty(repeat)
                && !TextUtils.isEmpty(password));
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        saveButton.setOnClickListener(this);
        // Disabled until the user load or typing enables it.
        saveButton.setEnabled(false);
        passwordField.setTransformationMethod(new PasswordMaskTransformation());
        final UserSession user;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession) getArgs().getSerializable("extra_user");
        } else {
            user = null;
        }
        CyteriaHomeCompanionApplication app =
                ((CyteriaHomeCompanionApplication) getActivity().getApplication());
        viewModel = ViewModelProviders.of(this, app.getAccountEditPresenter())
                .get(EmailEditViewModel.class);
        if (user != null) {
            viewModel.setUser(user);
        }
        // Tied to the fragment's lifecycle rather than the view's, with this fragment as the
        // observer.
        viewModel.getEmailUpdateResult().observe(this, this);
        // Progress shows until the user load result arrives in userLoadObserver.
        progressBar.setVisibility(View.VISIBLE);
        // Progress hides on any result; only a full result with details enables save, and a failed
        // one shows the error dialog.
        userLoadObserver = new androidx.lifecycle.Observer<com.cyteria.home.companion.Result<CareGiverInfo>>() {
            @Override
            public void onChanged(com.cyteria.home.companion.Result<CareGiverInfo> result) {
                progressBar.setVisibility(View.GONE);
                if (isSuccess(result)) {
                    saveButton.setEnabled(true);
                } else {
                    showError("Failed to get User Details. Please Try again later");
                }
            }
        };
        viewModel.getUserLoadResult().observe(getViewLifecycleOwner(), userLoadObserver);
    }

    @Override
    public void onChanged(com.cyteria.home.companion.Result<CareGiverInfo> result) {
        onEmailUpdated(result);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            clearErrors();
            String email = emailField.getText().toString().toLowerCase().trim();
            String repeat = repeatedEmailField.getText().toString().toLowerCase().trim();
            String password = passwordField.getText().toString();
            int errors = validateInput(email, repeat, password);
            if (errors == 0) {
                showLoading();
                viewModel.requestEmailChange(password, email);
            } else {
                showValidationErrors(errors);
            }
        }
    }

    /**
     * The text watcher goes on all three fields here; the save listener is attached in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_email, container, false);
        emailField = (EditText) view.findViewById(R.id.etEmail);
        emailField.addTextChangedListener(this);
        emailLayout = (TextInputLayout) view.findViewById(R.id.inputLayoutEmail);
        repeatedEmailField = (EditText) view.findViewById(R.id.etRepeatedEmail);
        repeatedEmailField.addTextChangedListener(this);
        repeatEmailLayout = (TextInputLayout) view.findViewById(R.id.inputLayoutRepeatEmail);
        passwordField = (EditText) view.findViewById(R.id.etCurrentPassword);
        passwordField.addTextChangedListener(this);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.inputLayoutCurrentPassword);
        saveButton = view.findViewById(R.id.btnSave);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }
}
