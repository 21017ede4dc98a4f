/*
 * Password-change screen. The view model first loads the user's details, and the three password
 * fields stay disabled until that load returns a value. Each edit re-checks that all three fields
 * are non-empty before Save is enabled. A Save click clears old errors and checks lengths and the
 * match, packing the failures into a bit mask; it then either shows field errors or passes both
 * passwords to PasswordEditViewModel. The update result comes back through this fragment as an
 * Observer and ends in an error dialog or a success dialog whose OK goes back. Views bound in
 * onCreateView must exist before onActivityCreated runs.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.account.PasswordMaskTransformation;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class EditPasswordFragment extends BaseFragment implements
        TextWatcher,
        View.OnClickListener,
        Observer<AuthResult2> {
    /**
     * Set in onActivityCreated and tied to this fragment, so the same instance is returned for as
     * long as the fragment's ViewModelStore lives.
     */
    private PasswordEditViewModel viewModel;
    private View saveButton;
    private EditText currentPassword;
    private TextInputLayout currentPasswordLayout;
    private EditText newPassword;
    private TextInputLayout newPasswordLayout;
    private EditText repeatedPassword;
    private TextInputLayout repeatedPasswordLayout;
    private View progressBar;

    /**
     * Returns a bit mask with one bit per failed rule, or 0 when all pass. Bit 1 (value 2) means
     * the new password is under 6 chars, bit 2 (value 4) means new and repeated differ, and bit 5
     * (value 32) means the current one is under 6 chars. Example: current "secret1", new "abc",
     * repeat "abd" gives 2 | 4 = 6. showValidationErrors must test the same bits.
     */
    private int validatePasswords(String current, String password, String repeatedPassword) {
        int result = 0;
        if (password.length() < 6) {
            result |= 1 << 1;
        }

        if (!password.equals(repeatedPassword)) {
            result |= 1 << 2;
        }

        if (current.length() < 6) {
            result |= 1 << 5;
        }

        return result;
    }

    /**
     * Disables Save while the spinner is up so a second request can't be posted during one in
     * flight; hideLoading undoes both.
     */
    private void showLoading() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.saveButton.setEnabled(false);
    }

    /**
     * Marks every field whose bit is set, so several errors can show at once; mask 6 marks both
     * the new and repeated fields. Bits not tested here are ignored.
     */
    private void showValidationErrors(int errorMask) {
        if ((errorMask & (1 << 1)) != 0) {
            this.newPasswordLayout.setError("Minimum password length is 6 characters");
        }

        if ((errorMask & (1 << 2)) != 0) {
            this.repeatedPasswordLayout.setError("Passwords mismatch");
        }

        if ((errorMask & (1 << 5)) != 0) {
            this.currentPasswordLayout.setError("Minimum password length is 6 characters");
        }
    }


    /**
     * Runs when OK is pressed on the success dialog and leaves the screen through the activity's
     * back handling.
     */
    private void onDialogDismissed(View v) {
        getActivity().onBackPressed();
    }


    /**
     * A null message falls back to the generic error_occurred text.
     */
    private void showError(String errorMsg) {
        ErrorDialog errDlg = new ErrorDialog(getActivity());
        errDlg.setTitleText(getString(R.string.error));
        String defValue = getString(R.string.error_occurred);
        errDlg.setMessageText(errorMsg != null ? errorMsg : defValue);
        errDlg.show();
    }

    /**
     * With no activity attached, nothing is sent and the spinner is not shown. The outcome arrives
     * later through onChanged.
     */
    private void submitPasswordChange(String currentPassword, String newPassword) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        showLoading();
        viewModel.requestPasswordChange(currentPassword, newPassword);
    }

    private void hideLoading() {
        this.progressBar.setVisibility(View.GONE);
        this.saveButton.setEnabled(true);
    }

    /**
     * Errors on all three layouts are removed so an error from an earlier click doesn't linger
     * after the user corrects that field.
     */
    private void clearErrors() {
        newPasswordLayout.setErrorEnabled(false);
        newPasswordLayout.setError(null);
        repeatedPasswordLayout.setErrorEnabled(false);
        repeatedPasswordLayout.setError(null);
        currentPasswordLayout.setErrorEnabled(false);
        currentPasswordLayout.setError(null);

    }

    /**
     * Pressing OK calls onDialogDismissed, which goes back.
     */
    private void showSuccessDialog() {
        EmailSentDialog infoDialog = new EmailSentDialog(getActivity());
        String title = getString(R.string.updated_successfully);
        infoDialog.setTitleText(title);

        String message = getString(R.string.password_updated_successfully);
        infoDialog.setMessageText(message);
        infoDialog.setOnOkClickListener((v) -> onDialogDismissed(v));
        infoDialog.show();
    }

    /**
     * Null results are ignored. Success and errors are shown whenever they arrive, so the spinner
     * never stays up.
     */
    public void handleUpdateResult(AuthResult2 result) {
        if (result == null) {
            return;
        }

        if (result.getError() == null) {
            // Deferred through the button's message queue like the error branch; the spinner is
            // hidden before the dialog shows.
            this.saveButton.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    showSuccessDialog();
                }
            });
        } else {
            // Trigger show error messages from ui thread
            this.saveButton.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    // connection_error is used when the exception has no message, so showError's
                    // own fallback isn't reached from here.
                    String defaultError = getString(R.string.connection_error);
                    String errorMessage = result.getError().getMessage();
                    showError(errorMessage != null ? errorMessage : defaultError);
                }
            });
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        String curPassword = this.currentPassword.getText().toString();
        String password = this.newPassword.getText().toString();
        String repeatedPassword = this.repeatedPassword.getText().toString();
        boolean allowSave = !TextUtils.isEmpty(curPassword)
                && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(repeatedPassword);

        this.saveButton.setEnabled(allowSave);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // DO Nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        this.currentPassword.setTransformationMethod(new PasswordMaskTransformation());
        this.newPassword.setTransformationMethod(new PasswordMaskTransformation());
        this.repeatedPassword.setTransformationMethod(new PasswordMaskTransformation());
        // Fields start disabled and are enabled only after the user details load returns a value.
        this.currentPassword.setEnabled(false);
        this.newPassword.setEnabled(false);
        this.repeatedPassword.setEnabled(false);

        this.saveButton.setOnClickListener(this);
        UserSession user = null;
        // Without an "extra_user" argument setUser isn't called here, and the load observer fires
        // only if the view model already holds a user.
        if (this.getArgs() != null && this.getArgs().containsKey("extra_user")) {
            user = (UserSession) this.getArgs().getSerializable("extra_user");
        }

        // The activity's application must be CyteriaHomeCompanionApplication or this cast throws.
        ViewModelProvider.Factory factory = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getAccountEditPassword();
        // Returns the view model already stored for this fragment if there is one; the factory is
        // used only to create the first.
        viewModel = ViewModelProviders.of(this, factory).get(PasswordEditViewModel.class);

        if (user != null) {
            viewModel.setUser(user);
        }
        // The load observer below hides this spinner whether the load succeeds or not.
        progressBar.setVisibility(View.VISIBLE);
        viewModel.getUserLoadResult().observe(getViewLifecycleOwner(), new Observer<Result<CareGiverInfo>>() {
            @Override
            public void onChanged(Result<CareGiverInfo> result) {
                EditPasswordFragment.this.progressBar.setVisibility(View.GONE);
                // A load with no value counts as failure: the fields stay disabled and only an
                // error dialog is shown.
                if (result.getValue() != null) {
                    // hideLoading also enables Save; the next edit recomputes that through
                    // afterTextChanged.
                    hideLoading();
                    currentPassword.setEnabled(true);
                    newPassword.setEnabled(true);
                    repeatedPassword.setEnabled(true);
                } else {
                    showError("Failed to get User Details. Please Try again later");
                }
            }
        });

        // This fragment is the observer, so each update result goes through onChanged to
        // handleUpdateResult; it is bound to the fragment's lifecycle rather than the view's.
        viewModel.getPasswordUpdateResult().observe(this, this);
    }

    @Override
    public void onChanged(AuthResult2 authResult) {
        handleUpdateResult(authResult);
    }

    @Override
    public void onClick(View v) {
        // Only the Save button is wired to this listener.
        if (v.getId() == R.id.btnSave) {
            // Errors are cleared before validating, so only the errors of the current mask remain
            // visible.
            clearErrors();
            String currentPassword = this.currentPassword.getText().toString();
            String password = this.newPassword.getText().toString();
            String repeatedPassword = this.repeatedPassword.getText().toString();
            int errorMask = validatePasswords(currentPassword, password, repeatedPassword);
            // Only a mask of 0 submits; the repeated copy isn't sent because it equals the new
            // password here.
            if (errorMask == 0) {
                submitPasswordChange(currentPassword, password);
            } else {
                showValidationErrors(errorMask);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // DO Nothing
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Every view is cached here; onActivityCreated and the listeners dereference these fields,
        // and the fragment lifecycle runs this method first.
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);
        this.currentPassword = view.findViewById(R.id.etCurrentPassword);
        this.currentPassword.addTextChangedListener(this);
        this.currentPasswordLayout = view.findViewById(R.id.inputLayoutCurrentPassword);
        this.newPassword = view.findViewById(R.id.etPassword);
        this.newPassword.addTextChangedListener(this);
        this.newPasswordLayout = view.findViewById(R.id.inputLayoutPassword);
        this.repeatedPassword = view.findViewById(R.id.etRepeatedPassword);
        this.repeatedPasswordLayout = view.findViewById(R.id.inputLayoutRepeatPassword);
        this.repeatedPassword.addTextChangedListener(this);

        this.saveButton = view.findViewById(R.id.btnSave);
        this.progressBar = view.findViewById(R.id.progressBar);

        return view;
    }
}
