/*
 * Turns sign-up and Google sign-in requests into LiveData results through switchMap chains. The
 * fragment posts credentials or a Google task into an input LiveData. Each new input starts a
 * repository call whose completion listener posts a Result into a fresh MutableLiveData, logging
 * an analytics event on success and on failure. For email sign-up, a success is passed on only
 * after the session repository's observed session emits. Because switchMap follows only its latest
 * source, an older request's result stops reaching observers once a newer request is posted.
 */
package com.cyteria.home.companion.presentation.auth.signup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.settings.CompanionSettings;

/**
 * Built through SignupPresenter with its four dependencies passed in the constructor.
 */
public class SignUpViewModel extends ViewModel {

    /**
     * Carries all three sign-up inputs as one LiveData value, so a single post triggers one
     * sign-up call.
     */
    class SignUpCredentials {
        private String fullName;
        private String email;
        private String password;

        SignUpCredentials(String name, String email,String password) {
            this.fullName = name;
            this.email = email;
            this.password = password;
        }

        String getFullName() {
            return fullName;
        }

        String getEmail() {
            return email;
        }

        String getPassword() {
            return password;
        }
    }

    private CompanionSettings appSettings;
    private AuthRepository authRepository;
    private AnalyticsTracker analyticsTracker;
    private SessionRepository sessionManager;
    /**
     * Input stream: each posted Google task causes one signInWithGoogle call.
     */
    private MutableLiveData<Task<GoogleSignInAccount>> googleTaskData;
    private LiveData<Result<UserSession>> googleSignInResult;
    /**
     * Input stream: each posted set of credentials causes one signUpWithEmail call.
     */
    private MutableLiveData<SignUpCredentials> signUpData;
    private LiveData<Result<UserSession>> signUpResult;

    public SignUpViewModel(AuthRepository authRepository, AnalyticsTracker analyticsTracker, SessionRepository sessionManager, CompanionSettings settings) {
        this.authRepository = authRepository;
        this.analyticsTracker = analyticsTracker;
        this.sessionManager = sessionManager;
        this.appSettings = settings;
        this.googleTaskData = new MutableLiveData<>();
        this.signUpData = new MutableLiveData<>();
        // The output chains are built after the inputs exist, because switchMap needs its source
        // to already exist.
        this.googleSignInResult = createGoogleSignInLiveData();
        this.signUpResult = createSignUpLiveData();
    }

    /**
     * Helper method for resolving a {@link Result}. If the result holds a value, the kept data is
     * republished once the session is observed. Otherwise, the failure is published.
     *
     * @param result   The sign-up result.
     * @param keptData The live data to keep.
     * @return The live data that should be used as the authentication live data.
     */
    private LiveData resolveResult(LiveData keptData, Result result) {
        // On success the result switches to the observed session. Each session emission maps back
        // to the kept sign-up LiveData, so the same Result reaches observers once a session value
        // arrives. On failure a new LiveData is posted the failed Result, which is delivered on
        // the main thread.
        if (result.getValue() != null) {
            return Transformations.switchMap(sessionManager.observeSession(),
                    authResult -> keepData(keptData, authResult));
        } else {
            MutableLiveData<Result<?>> failedResult = new MutableLiveData<>();
            failedResult.postValue(result);
            return failedResult;
        }
    }

    /**
     * Returns the kept live data, whatever the session result is.
     *
     * @param keptData      The live data to keep.
     * @param sessionResult The session result.
     * @return The kept live data.
     */
    private static LiveData keepData(LiveData keptData, AuthResult2 sessionResult) {
        // The session value is ignored, and only the timing of its emission matters.
        return keptData;
    }

    /**
     * Returns an empty LiveData at once. The repository task's completion listener fills it later.
     */
    private LiveData signUpWithEmail(SignUpCredentials cred) {
        final MutableLiveData<Result<UserSession>> signUpResult = new MutableLiveData<>();
        authRepository.signUpWithEmail(cred.getEmail(), cred.getPassword(),cred.getFullName())
                .addOnCompleteListener(task -> handleSignUpResult(cred, signUpResult, task));

        return signUpResult;
    }

    private void handleGoogleSignInResult(MutableLiveData<Result<UserSession>> signInResult, Task<UserSession> responseTask) {
        Result<UserSession> result;
        if (responseTask.isSuccessful()) {
            // The email logged for Google comes from the returned session.
            logUserEvent("onUserSignedInWithGoogle",responseTask.getResult().getEmail());
            result = new Result<>(responseTask.getResult());
        } else {
            logAuthError("onLoginFailed", responseTask.getException());
            result = new Result<>(responseTask.getException());
        }
        signInResult.postValue(result);
    }

    private void handleSignUpResult(SignUpCredentials cred, MutableLiveData<Result<UserSession>> signUpResult, Task<UserSession> responseTask) {
        Result<UserSession> result;
        if (responseTask.isSuccessful()) {
            // The email logged for email sign-up comes from the submitted credentials, not from
            // the session.
            logUserEvent("onUserSignedUp", cred.getEmail());
            result = new Result<>(responseTask.getResult());
        } else {
            logAuthError("onSignUpFailed", responseTask.getException());
            result = new Result<>(responseTask.getException());
        }

        // postValue moves the result to the main thread, whichever thread the completion listener
        // ran on.
        signUpResult.postValue(result);
    }

    private void logAuthError(String eventName, Exception error) {
        AnalyticsEvent.EventBuilder eventBuilder = new AnalyticsEvent.EventBuilder();
        eventBuilder.setName(eventName);
        eventBuilder.putParam("extraAuthError", error);
        analyticsTracker.logEvent(eventBuilder.build());
    }

    private void logUserEvent(String eventName, String email) {
        AnalyticsEvent.EventBuilder eventBuilder = new AnalyticsEvent.EventBuilder();
        eventBuilder.setName(eventName);
        eventBuilder.putParam("extraUserEmail", email);
        analyticsTracker.logEvent(eventBuilder.build());
    }

    private LiveData signInWithGoogle(Task<GoogleSignInAccount> task) {
        final MutableLiveData<Result<UserSession>> signInResult = new MutableLiveData<>();
        authRepository.signInWithGoogle(task).addOnCompleteListener(responseTask -> handleGoogleSignInResult(signInResult, responseTask));
        return signInResult;
    }

    private LiveData<Result<UserSession>> createGoogleSignInLiveData() {
        // Each posted task yields a fresh result LiveData, and observers follow only the newest
        // one.
        return Transformations.switchMap(googleTaskData, this::signInWithGoogle);
    }

    private LiveData<Result<UserSession>> createSignUpLiveData() {
        LiveData<Result<UserSession>> emailSignUpResult = Transformations.switchMap(this.signUpData, this::signUpWithEmail);
        // Two stages: credentials lead to the repository result, and that result is then resolved
        // against the session stream through resolveResult.
        return Transformations.switchMap(emailSignUpResult, result -> resolveResult(emailSignUpResult, result));
    }


    public CompanionSettings getAppSettings() {
        return appSettings;
    }

    public void submitGoogleSignIn(Task<GoogleSignInAccount> task) {
        // postValue delivers the task on the main thread later, so this can be called from any
        // thread.
        googleTaskData.postValue(task);
    }

    public void signUp(String email, String password,String fullName) {
        // The verify popup is made due before the sign-up request is posted.
        sessionManager.markVerifyPopupDue();
        // The name moves to the front to match the SignUpCredentials constructor order.
        signUpData.postValue(new SignUpCredentials(fullName,email,password));
    }

    public LiveData<Result<UserSession>> getGoogleSignInResult() {
        return googleSignInResult;
    }

    public LiveData<Result<UserSession>> getSignUpResult() {
        return signUpResult;
    }
}
