/*
 * Lets the user request a password-reset email. onCreateView binds the views. onActivityCreated
 * then attaches the click and text listeners, obtains a ForgotPasswordViewModel through the
 * factory returned by the application's getAuthPresenter, and observes its result with this
 * fragment. A send tap validates the lowercased email, shows progress and calls
 * requestPasswordReset. The result comes back through onChanged to handleResult, which hides
 * progress and shows either an EmailSentDialog or an ErrorDialog. Progress visibility is the
 * shared state that also keeps the send button disabled while a request runs.
 */
package com.cyteria.home.companion.presentation.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener, Observer {
    private TextInputLayout emailLayout;
    private EditText emailEditText;
    private View sendButton;
    private View progressBar;
    private View backButton;
    private ForgotPasswordViewModel viewModel;

    private void showEmailError() {
        emailLayout.setError(getString(R.string.invalid_email_error_text));
    }

    private boolean isValidEmail(final String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Clearing the text and disabling the error removes both the message and its reserved space,
     * so an earlier attempt's error does not linger.
     */
    private void clearEmailError() {
        emailLayout.setError(null);
        emailLayout.setErrorEnabled(false);
    }

    /**
     * Does nothing when the fragment is detached or no view has focus. The focused view's window
     * token is what the input method needs in order to hide.
     */
    private void hideKeyboard() {
        final Activity activity = getActivity();

        if (activity != null) {
            final View view = activity.getCurrentFocus();
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
    }

    /**
     * Enables send whatever the current text is. The text watcher only re-checks on the next edit.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        sendButton.setEnabled(true);
    }

    /**
     * The email in the success message is read from the field when the result arrives, lowercased
     * the same way as the request, so the dialog shows the field's text at that moment.
     */
    public void handleResult(final AuthResult2 authResult) {
        final String email = emailEditText.getText().toString().toLowerCase();

        if (authResult.getError() == null) {
            hideProgress();

            final EmailSentDialog dialog = new EmailSentDialog(getActivity());

            dialog.setTitleText(getString(R.string.email_sent));
            dialog.setMessageText(getString(R.string.we_sent_email, email));
            dialog.show();
        } else {
            hideProgress();

            // An error with a null message produces a dialog with an empty message instead of
            // failing.
            String message = "";

            if (authResult.getError().getMessage() != null) {
                message = authResult.getError().getMessage();
            }

            final ErrorDialog dialog = new ErrorDialog(getActivity());

            dialog.setTitleText(getString(R.string.error_occurred));
            dialog.setMessageText(message);
            dialog.show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Whitespace-only input, or a request in progress, keeps the button disabled;
                // full format checking waits until the click.
                sendButton.setEnabled(progressBar.getVisibility() != View.VISIBLE
                        && !emailEditText.getText().toString().trim().isEmpty());
            }
        });

        // Assumes the host's Application is CyteriaHomeCompanionApplication. The factory is used
        // only if no ForgotPasswordViewModel is retained yet for this fragment.
        final CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        final ForgotPasswordViewModelFactory factory = application.getAuthPresenter();

        viewModel = ViewModelProviders.of(this, factory).get(ForgotPasswordViewModel.class);
        // With the fragment as lifecycle owner, results arrive only while it is at least started,
        // and LiveData hands its latest value again to any new observer.
        viewModel.getResult().observe(this, this);
    }

    @Override
    public void onChanged(final Object data) {
        handleResult((AuthResult2) data);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnSend:
                clearEmailError();
                hideKeyboard();

                final String email = emailEditText.getText().toString().toLowerCase();
                final IntroActivity activity = (IntroActivity) getActivity();

                // A null activity is handled like an invalid email and shows the email error.
                if (isValidEmail(email) && activity != null) {
                    showProgress();
                    viewModel.requestPasswordReset(email);
                } else {
                    showEmailError();
                }
                break;
            case R.id.backBtn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        emailEditText = view.findViewById(R.id.etEmail);
        emailLayout = view.findViewById(R.id.inputLayoutEmail);
        sendButton = view.findViewById(R.id.btnSend);
        progressBar = view.findViewById(R.id.progressBar);
        backButton = view.findViewById(R.id.backBtn);

        return view;
    }
}
