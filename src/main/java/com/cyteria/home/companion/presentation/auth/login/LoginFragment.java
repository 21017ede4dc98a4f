/*
 * Drives the sign-in screen: email and password sign-in, Google sign-in, and navigation to sign-up
 * or password reset through IntroActivity. Views and listeners are bound in onCreateView, and
 * onActivityCreated fetches a LoginViewModel from the application's login factory and observes its
 * result. Email sign-in validates locally and then calls signInWithEmail. Google sign-in launches
 * the Play Services picker, and onActivityResult passes the returned task to signInWithGoogle.
 * Either outcome comes back through onChanged to handleSignInResult. showLoading switches between
 * the form and the loader, and only a failed result brings the form back.
 */
package com.cyteria.home.companion.presentation.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class LoginFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer {
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private TextInputLayout passwordLayout;
    private EditText passwordInput;
    private View signInView;
    private View signInButton;
    private View googleSignInButton;
    private View loaderView;
    private View signUpButton;
    private View forgotPasswordButton;

    private LoginViewModel viewModel;

    private int validateCredentials(final String email, final String password) {
        int errors = 0;

        if (!isValidEmail(email)) {
            errors |= 1;
        }

        if (password.length() < 6) {
            errors |= 2;
        }

        return errors;
    }

    /**
     * Does nothing when no view has focus or the input method service is missing.
     */
    private void hideKeyboard() {
        final View view = getActivity().getCurrentFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each set bit shows its own field's error. A field whose bit is unset is left untouched,
     * which is why onClick clears errors first.
     */
    private void showValidationErrors(final int errors) {
        if ((errors & 1) != 0) {
            emailLayout.setError(getString(R.string.invalid_email_error_text));
        }

        if ((errors & 2) != 0) {
            passwordLayout.setError(getString(R.string.password_short_error_text));
        }
    }

    /**
     * The first exception type that matches picks the message. A type matching none keeps the
     * failed_to_sign_up text, and a network error shows the exception's own message.
     */
    private void showSignInError(final Throwable error) {
        String message = getString(R.string.failed_to_sign_up);

        if (error instanceof FirebaseAuthUserCollisionException) {
            message = getString(R.string.email_already_used_error_text);
        } else if (error instanceof FirebaseAuthEmailException) {
            message = getString(R.string.invalid_email_error_text);
        } else if (error instanceof FirebaseAuthWeakPasswordException) {
            message = getString(R.string.password_short_error_text);
        } else if (error instanceof FirebaseAuthInvalidUserException) {
            message = getString(R.string.user_not_found_error_text);
        } else if (error instanceof FirebaseNetworkException) {
            message = error.getMessage();
        } else if (error instanceof FirebaseAuthInvalidCredentialsException) {
            message = getString(R.string.invalid_email_or_password);
        }

        final ErrorDialog dialog = new ErrorDialog(getActivity());

        dialog.setTitleText(getString(R.string.sign_in_error));
        dialog.setMessageText(message);
        dialog.show();
    }

    /**
     * Shows exactly one of the loader and the form, so the inputs and buttons are hidden while a
     * request runs.
     */
    private void showLoading(final boolean isVisible) {
        loaderView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        signInView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Empty or null fails. Surrounding spaces are trimmed before matching Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(final String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private void clearErrors() {
        emailLayout.setErrorEnabled(false);
        emailLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
    }

    /**
     * Needs an attached context. The options ask for the email and for an ID token for
     * default_web_client_id. Request code 200 must match the one onActivityResult checks.
     */
    private void startGoogleSignIn() {
        if (getContext() != null) {
            final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .build();
            final GoogleSignInClient client = GoogleSignIn.getClient(getContext(), options);
            final Intent intent = client.getSignInIntent();

            startActivityForResult(intent, 200);
        }
    }

    /**
     * A null result is ignored. On success, the first-setup flag is cleared if set and the session
     * goes to IntroActivity.showIntroLoading, with the loader left visible.
     */
    public void handleSignInResult(@Nullable final Result<UserSession> result) {
        if (result != null) {
            if (result.getValue() != null) {
                Log.i(LoginFragment.class.getSimpleName(), "SUCCESS");

                if (viewModel.getPreferences().isFirstSetup()) {
                    viewModel.getPreferences().clearFirstSetup();
                }

                final IntroActivity activity = (IntroActivity) getActivity();

                activity.showIntroLoading(result.getValue());
            } else {
                // A null value counts as failure: the form returns and the mapped error is shown.
                showLoading(false);
                showSignInError(result.getError());
            }
        }
    }

    /**
     * Both fields share this watcher, so an edit in either re-checks the pair. The email is
     * trimmed here but the password is not, so a password of only spaces still enables the button
     * and is judged by its length on click.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        final String email = emailInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        signInButton.setEnabled(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password));
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar is hidden only when the host exposes one. The cast assumes the host is an
        // AppCompatActivity.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }

        final CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        final LoginViewModelFactory factory = application.getLoginPresenter();

        // The factory is used only when no LoginViewModel is retained for this fragment yet.
        // Observing with the fragment as owner delivers results while it is started, including the
        // latest one again to a new observer.
        viewModel = ViewModelProviders.of(this, factory).get(LoginViewModel.class);
        viewModel.getResult().observe(this, this);
    }

    /**
     * Activity results are handled here - this is then fired in the observe()
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker result, or any other request code, leaves the form as it is
        // with no loader.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                final FragmentActivity activity = getActivity();
                final Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);

                // The loader is shown before the request, so the form cannot be used while the
                // Google task is resolved.
                showLoading(true);

                if (activity != null) {
                    viewModel.signInWithGoogle(result);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onChanged(@Nullable final Object data) {
        // The raw Observer receives the LiveData value, which LoginViewModel types as
        // Result<UserSession>.
        handleSignInResult((Result<UserSession>) data);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnSignIn:
                hideKeyboard();
                // Errors from an earlier attempt are cleared before validation adds new ones.
                clearErrors();

                final IntroActivity activity = (IntroActivity) getActivity();

                if (activity != null) {
                    // The email is trimmed before validation and sending. The password is sent
                    // exactly as typed.
                    final String email = emailInput.getText().toString().trim();
                    final String password = passwordInput.getText().toString();
                    final int errors = validateCredentials(email, password);

                    if (errors == 0) {
                        showLoading(true);
                        viewModel.signInWithEmail(email, password);
                    } else {
                        showValidationErrors(errors);
                    }
                }
                break;
            case R.id.sign_up_btn:
                if (getActivity() != null) {
                    ((IntroActivity) getActivity()).showSignUp();
                }
                break;
            case R.id.tvForgotPassword:
                if (getActivity() != null) {
                    ((IntroActivity) getActivity()).showForgotPassword();
                }
                break;
            case R.id.btnSignInWithGoogle:
                hideKeyboard();
                startGoogleSignIn();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        emailInput = view.findViewById(R.id.etEmail);
        // The fragment is the TextWatcher for both inputs, which afterTextChanged relies on.
        emailInput.addTextChangedListener(this);
        emailLayout = view.findViewById(R.id.inputLayoutEmail);

        passwordInput = view.findViewById(R.id.etPassword);
        passwordInput.addTextChangedListener(this);
        passwordLayout = view.findViewById(R.id.inputLayoutPassword);

        signInButton = view.findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);

        signUpButton = view.findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(this);

        forgotPasswordButton = view.findViewById(R.id.tvForgotPassword);
        forgotPasswordButton.setOnClickListener(this);

        googleSignInButton = view.findViewById(R.id.btnSignInWithGoogle);
        googleSignInButton.setOnClickListener(this);

        loaderView = view.findViewById(R.id.loaderView);
        signInView = view.findViewById(R.id.signInView);

        return view;
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }
}
