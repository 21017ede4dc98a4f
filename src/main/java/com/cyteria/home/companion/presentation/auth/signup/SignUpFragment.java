/*
 * Runs the sign-up screen: four text fields, a sign-up button, a link to the login screen and a
 * Google sign-in button, all wired to this fragment as the single text watcher and click listener.
 * onCreateView binds the views, and onActivityCreated then builds the view model and observes its
 * two result streams, so clicks that reach the view model rely on that order. An email sign-up is
 * checked locally into a bit mask and either shows field errors or shows the progress bar and
 * posts the credentials. A Google sign-in goes out through the account picker activity and comes
 * back in onActivityResult. Success hands the session to the host IntroActivity, and failure
 * restores the form and shows an error dialog.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuthEmailException;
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

/**
 * One instance serves as the text watcher for all four fields and the click listener for all three
 * buttons, and onClick tells the buttons apart by view id.
 */
public class SignUpFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    private static final long ANIMATION_DURATION = 400;
    /**
     * Each failure flag is its own bit, so several failures can be ORed into one int. An invalid
     * email with mismatched passwords gives 0x01 | 0x04 = 5, while 0 means nothing failed.
     */
    private static final int RESULT_FORM_VALID = 0x00;
    private static final int INVALID_EMAIL_ADDRESS = 0x01;
    private static final int PASSWORD_TOO_SHORT = 0x02;
    private static final int PASSWORDS_NOT_MATCH = 0x04;
    /**
     * Request code for the Google account picker, matched again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 200;

    private EditText etFullName,etEmail;
    private EditText etPassword;
    private EditText etRepeatPassword;
    private View signInButton;
    private View googleSignInButton;
    private View signUpButton;
    private TextInputLayout inputLayoutName, inputLayoutEmail, inputLayoutPassword,inputLayoutRepeatPassword;
    private ScrollView scrollView;
    private View progressBar;
    private SignUpViewModel viewModel;

    /**
     * Each failing check ORs in its own bit. For email "abc" with password and repeat both
     * "12345", the email check fails (0x01) and length 5 < 6 adds 0x02, giving 3. The passwords
     * are equal, so 0x04 is not added.
     */
    private int validateInput(String name, String email,String password, String repeatPassword) {
        int result = RESULT_FORM_VALID;
        if (!isValidEmail(email)) {
            result |= INVALID_EMAIL_ADDRESS;
        }
        // Length is taken on the untrimmed password, so spaces count toward the minimum of 6.
        if (password.length() < 6) {
            result |= PASSWORD_TOO_SHORT;
        }
        if (!password.equals(repeatPassword)) {
            result |= PASSWORDS_NOT_MATCH;
        }
        return result;
    }

    /**
     * Uses the window token of the activity's focused view, and does nothing when no view has
     * focus. It calls getActivity() without a null check, so it must run while attached.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showValidationErrors(int validationResult) {
        // Animates the scroll position to the top over ANIMATION_DURATION (400 ms) so the error
        // messages near the top of the form come into view.
        ObjectAnimator.ofInt(scrollView, "scrollY", 0).setDuration(ANIMATION_DURATION).start();

        // Only fields whose bit is set get a message. Messages from earlier attempts were already
        // removed by clearErrors in onClick.
        if ((validationResult & INVALID_EMAIL_ADDRESS) != 0) {
            inputLayoutEmail.setError(getString(R.string.invalid_email_error_text));
        }

        if ((validationResult & PASSWORD_TOO_SHORT) != 0) {
            inputLayoutPassword.setError(getString(R.string.password_short_error_text));
        }
        if ((validationResult & PASSWORDS_NOT_MATCH) != 0)
            inputLayoutRepeatPassword.setError(getString(R.string.password_mismatch_error));
    }

    /**
     * Clears the first-setup flag when it is set and then casts the host, so this fragment must be
     * hosted by IntroActivity or the cast throws.
     */
    private void onUserSignedIn(UserSession session) {
        if (viewModel.getAppSettings().isFirstSetup())
            viewModel.getAppSettings().clearFirstSetup();

        ((IntroActivity) getActivity()).showIntroLoading(session);
    }

    /**
     * Shows a title-less dialog with a transparent window background, so only the inflated layout
     * is drawn. The trimmed email is placed in the sentMsg text.
     */
    private void showSignUpSuccessDialog(final UserSession session, String email) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_successful_signup, null);
        TextView sentMsg = (TextView) contentView.findViewById(R.id.sentMsg);
        sentMsg.setText(email);
        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is handed on before the dialog is dismissed. This is the only route
                // from a successful email sign-up to the next screen.
                onUserSignedIn(session);
                dialog.dismiss();
            }
        });
        dialog.setContentView(contentView);
        // Back and outside touches cannot close the dialog, so the user must press OK to continue.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Maps the error to a message, and the first matching type wins. A null error or any unlisted
     * type keeps the generic failed_to_sign_up text, because instanceof is false for null.
     */
    private void showSignUpError(Throwable err) {
        int errorMessage = R.string.failed_to_sign_up;
        if (err instanceof FirebaseAuthUserCollisionException)
            errorMessage = R.string.email_already_used_error_text;
        else if (err instanceof FirebaseAuthEmailException)
            errorMessage = R.string.invalid_email_error_text;
        else if (err instanceof FirebaseAuthWeakPasswordException)
            errorMessage = R.string.password_short_error_text;
        else if (err instanceof FirebaseAuthInvalidUserException)
            errorMessage = R.string.account_is_disabled;

        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setTitleText(getString(R.string.sign_up_error));
        errorDialog.setMessageText(getString(errorMessage));
        errorDialog.show();
    }

    /**
     * The progress bar and the form are always shown one at a time, never together.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private boolean isValidEmail(String target) {
        // isEmpty returns false for null or "" before trim() can be called. The trimmed text must
        // then match Android's built-in email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target.trim()).matches();
    }

    /**
     * Builds the Google sign-in client with email and ID-token requests for the
     * default_web_client_id resource. Its picker reports back through onActivityResult with
     * RC_SIGN_IN, and nothing starts when the fragment has no context.
     */
    private void startGoogleSignIn() {
        Context context = getContext();
        if (context != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
            startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
        }
    }

    /**
     * Both disabling and nulling each layout's error removes the previous attempt's messages
     * before the form is validated again.
     */
    private void clearErrors() {
        inputLayoutName.setErrorEnabled(false);
        inputLayoutName.setError(null);
        inputLayoutEmail.setErrorEnabled(false);
        inputLayoutEmail.setError(null);
        inputLayoutPassword.setErrorEnabled(false);
        inputLayoutPassword.setError(null);
        inputLayoutRepeatPassword.setErrorEnabled(false);
        inputLayoutRepeatPassword.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = etFullName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        String repeat = etRepeatPassword.getText().toString();
        signUpButton.setEnabled(!TextUtils.isEmpty(name) &&
                                !TextUtils.isEmpty(email) &&
                                !TextUtils.isEmpty(password) &&
                                !TextUtils.isEmpty(repeat));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the support action bar only when the host has one.
        if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        // The application's factory supplies the dependencies. Scoping the view model to this
        // fragment keeps the same instance across configuration changes.
        viewModel = ViewModelProviders.of(this, app.getSignupPresenter()).get(SignUpViewModel.class);
        // Tied to the fragment's lifecycle, so results arrive only while the fragment is started.
        // Because the view model's streams are switchMap results, the sign-up work starts only
        // once this observer is active.
        viewModel.getSignUpResult().observe(this, new Observer<Result<UserSession>>() {
            @Override
            public void onChanged(Result<UserSession> result) {
                if (result != null) {
                    if (result.getValue() != null) {
                        // The first-setup flag is cleared as soon as sign-up succeeds, before the
                        // user has pressed OK.
                        if (getActivity() != null && viewModel.getAppSettings().isFirstSetup())
                            viewModel.getAppSettings().clearFirstSetup();
                        // The email shown in the dialog is read from the field when the result
                        // arrives, not taken from the session.
                        showSignUpSuccessDialog(result.getValue(), etEmail.getText().toString().trim());

                    } else { // Failed to sign up
                        // On success the progress bar stays visible behind the dialog, and only a
                        // failure brings the form back.
                        setLoading(false);
                        showSignUpError(result.getError());
                    }
                }
            }
        });

        viewModel.getGoogleSignInResult().observe(this, new Observer<Result<UserSession>>() {
            @Override
            public void onChanged(Result<UserSession> result) {
                if (result != null) {
                    if (result.getValue() != null) { // Logged in successfully
                        // Unlike email sign-up, a Google success goes straight to the next screen
                        // with no confirmation dialog.
                        onUserSignedIn(result.getValue());
                    } else { // Failed to log in
                        setLoading(false);
                        showSignUpError(result.getError());
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK with RC_SIGN_IN, the account task taken from the intent goes to the view
        // model, and the progress bar stays up until the Google result observer fires.
        // RESULT_CANCELED for any request code shows the generic error, because a null error is
        // passed.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                setLoading(true);
                viewModel.submitGoogleSignIn(task);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showSignUpError(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears old errors, then validates, then either submits or shows the new errors, so
            // messages never pile up across attempts.
            case R.id.sign_up_btn: {
                hideKeyboard();
                clearErrors();
                // The email is sent trimmed, as its check reads it. The name is passed without
                // trimming.
                String fullName = etFullName.getText().toString();
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();
                String repeat = etRepeatPassword.getText().toString();
                int validationResult = validateInput(fullName,email,password, repeat);
                // Only a mask of 0, meaning all three checks passed, sends the request.
                if (validationResult == RESULT_FORM_VALID) {
                    setLoading(true);
                    // The view model takes email, then password, then name, which is a different
                    // order from validateInput.
                    viewModel.signUp(email,password,fullName);
                } else
                    showValidationErrors(validationResult);
            }
            break;

            case R.id.sign_in_btn:
                ((IntroActivity) getActivity()).showLogin();
                break;

            case R.id.btnSignInWithGoogle:
                // The keyboard is hidden before the picker activity takes over the screen.
                hideKeyboard();
                startGoogleSignIn();
                break;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        etFullName = view.findViewById(R.id.etFullName);
        // The same watcher is attached to all four fields. Until the first edit, the sign-up
        // button keeps whatever enabled state the layout gives it.
        etFullName.addTextChangedListener(this);
        inputLayoutName = view.findViewById(R.id.inputLayoutName);

        etEmail = view.findViewById(R.id.etEmail);
        etEmail.addTextChangedListener(this);
        inputLayoutEmail = view.findViewById(R.id.inputLayoutEmail);

        etPassword = view.findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(this);
        inputLayoutPassword =  view.findViewById(R.id.inputLayoutPassword);

        etRepeatPassword = view.findViewById(R.id.etRepeatPassword);
        etRepeatPassword.addTextChangedListener(this);
        inputLayoutRepeatPassword =  view.findViewById(R.id.inputLayoutRepeatPassword);

        signUpButton = view.findViewById(R.id.sign_up_btn);
        signUpButton.setOnClickListener(this);

        signInButton = view.findViewById(R.id.sign_in_btn);
        signInButton.setOnClickListener(this);

        googleSignInButton = view.findViewById(R.id.btnSignInWithGoogle);
        googleSignInButton.setOnClickListener(this);

        // The scroll view is used both for the scroll-to-top on errors and for swapping with the
        // progress bar in setLoading.
        scrollView = view.findViewById(R.id.scrollViewSignUp);
        progressBar = view.findViewById(R.id.signUpProgressBar);

        return view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
