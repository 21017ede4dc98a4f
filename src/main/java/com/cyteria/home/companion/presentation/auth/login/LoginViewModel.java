/*
 * Runs email and Google sign-in through AuthRepository and publishes each outcome as a
 * Result<UserSession>. Each public sign-in call posts a SignInRequest to requests. switchMap
 * passes that request to authenticate, which starts the repository task and returns a new LiveData
 * that the completion listener fills with either the session or the exception. Completed attempts
 * are logged to analytics, and the settings object is held only for the fragment to read.
 */
package com.cyteria.home.companion.presentation.auth.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.settings.CompanionSettings;

public class LoginViewModel extends ViewModel {
    private LiveData<Result<UserSession>> result;
    private MutableLiveData<SignInRequest> requests;

    private AuthRepository authRepository;
    private AnalyticsTracker analytics;
    private SessionRepository session;
    private CompanionSettings preferences;

    public LoginViewModel(final AuthRepository authRepository,
                          final AnalyticsTracker analytics,
                          final SessionRepository session,
                          final CompanionSettings preferences) {
        this.authRepository = authRepository;
        this.analytics = analytics;
        this.session = session;
        this.preferences = preferences;
        // requests must be assigned before createResult runs, because switchMap wraps it as its
        // source.
        requests = new MutableLiveData<>();
        result = createResult();
    }

    /**
     * A request carrying credentials takes the email path, and any other request is treated as
     * Google and uses its task. The returned LiveData receives a single value, when the task
     * completes.
     */
    private LiveData<Result<UserSession>> authenticate(final SignInRequest request) {
        final MutableLiveData<Result<UserSession>> result = new MutableLiveData<>();
        final Task<UserSession> task;
        final OnCompleteListener<UserSession> listener;

        if (request.getCredentials() != null) {
            task = authRepository.signInWithEmail(request.getCredentials().getEmail(), request.getCredentials().getPassword());
            listener = completedTask -> onEmailSignInComplete(result, completedTask);
        } else {
            task = authRepository.signInWithGoogle(request.getGoogleTask());
            listener = completedTask -> onGoogleSignInComplete(result, completedTask);
        }

        // The listener posts into this call's own LiveData, so a request that has been superseded
        // posts into a LiveData that switchMap no longer forwards.
        task.addOnCompleteListener(listener);

        return result;
    }

    /**
     * On success the session's email is logged and the session is wrapped. On failure the
     * exception is logged and wrapped instead.
     */
    private void onGoogleSignInComplete(final MutableLiveData<Result<UserSession>> result, final Task<UserSession> task) {
        Result<UserSession> taskResult;

        if (task.isSuccessful()) {
            logUserEvent("onUserSignedInWithGoogle", task.getResult().getEmail());
            taskResult = new Result<>(task.getResult());
        } else {
            logLoginFailure(task.getException());
            taskResult = new Result<>(task.getException());
        }

        // postValue lets the result be set from whichever thread runs the listener.
        result.postValue(taskResult);
    }

    /**
     * The exception object itself, not its message, is passed as the extraAuthError parameter.
     */
    private void logLoginFailure(final Exception e) {
        final EventBuilder builder = new EventBuilder();

        builder.setName("onLoginFailed");
        builder.putParam("extraAuthError", e);

        analytics.logEvent(builder.build());
    }

    /**
     * Has the same shape as the Google handler and differs only in the success event name.
     */
    private void onEmailSignInComplete(final MutableLiveData<Result<UserSession>> result, final Task<UserSession> task) {
        Result<UserSession> taskResult;

        if (task.isSuccessful()) {
            logUserEvent("onUserSignedInWithMailAndPassword", task.getResult().getEmail());
            taskResult = new Result<>(task.getResult());
        } else {
            logLoginFailure(task.getException());
            taskResult = new Result<>(task.getException());
        }

        result.postValue(taskResult);
    }

    private void logUserEvent(final String eventName, final String email) {
        final EventBuilder builder = new EventBuilder();

        builder.setName(eventName);
        builder.putParam("extraUserEmail", email);

        analytics.logEvent(builder.build());
    }

    /**
     * Each new request switches the result source, so observers see the latest attempt's outcome.
     */
    private LiveData<Result<UserSession>> createResult() {
        return Transformations.switchMap(requests, this::authenticate);
    }

    public LiveData<Result<UserSession>> getResult() {
        return result;
    }

    /**
     * Unlike signInWithEmail, this path does not mark the verify popup as due.
     */
    public void signInWithGoogle(final Task<GoogleSignInAccount> task) {
        requests.postValue(new SignInRequest(task));
    }

    public void signInWithEmail(final String email, final String password) {
        // The verify popup is made due only for email sign-in, before the request is posted.
        session.markVerifyPopupDue();
        requests.postValue(new SignInRequest(new Credentials(email, password)));
    }

    public CompanionSettings getPreferences() {
        return preferences;
    }

    /**
     * Holds the email and password of one email sign-in request.
     */
    class Credentials {
        private String email;
        private String password;

        Credentials(final String email, final String password) {
            this.email = email;
            this.password = password;
        }

        String getEmail() {
            return email;
        }

        String getPassword() {
            return password;
        }
    }

    /**
     * Exactly one of googleTask and credentials is set, chosen by the constructor used.
     * authenticate tells them apart by checking credentials for null.
     */
    class SignInRequest {
        private Task<GoogleSignInAccount> googleTask;
        private Credentials credentials;

        SignInRequest(final Task<GoogleSignInAccount> googleTask) {
            this.googleTask = googleTask;
        }

        SignInRequest(final Credentials credentials) {
            this.credentials = credentials;
        }

        Credentials getCredentials() {
            return credentials;
        }

        Task<GoogleSignInAccount> getGoogleTask() {
            return googleTask;
        }
    }
}
