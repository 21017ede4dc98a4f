/*
 * Holds two LiveData chains for an email change. A session posted through setUser triggers a
 * profile load, exposed by getUserLoadResult. requestEmailChange posts a password and a new email.
 * That password first reauthenticates the current auth user, and only after the task completes is
 * updateEmail called for the pending session; a failed reauth yields a Result holding the
 * exception instead. Both chains are switchMaps, so they run only while their result is observed,
 * and a newer post replaces the older one's source.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;

public class EmailEditViewModel extends ViewModel {

    private MutableLiveData<UserSession> pendingUser;
    private LiveData<Result<CareGiverInfo>> userLoadResult;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;
    private LiveData<Result<CareGiverInfo>> emailUpdateResult;
    private MutableLiveData<EmailChangeRequest> emailRequest;
    private AnalyticsTracker tracker;

    public EmailEditViewModel(AnalyticsTracker tracker, com.cyteria.home.companion.auth.AuthRepository repository, com.cyteria.home.companion.account.AuthRepository profileRepository) {
        this.tracker = tracker;
        this.userRepository = repository;
        this.profileRepository = profileRepository;
        this.pendingUser = new MutableLiveData<>();
        this.emailRequest = new MutableLiveData<>();
        this.userLoadResult = Transformations.switchMap(pendingUser, this::loadUser);
        this.emailUpdateResult = Transformations.switchMap(emailRequest, this::processEmailChange);
    }

    private LiveData<Result<CareGiverInfo>> processEmailChange(EmailChangeRequest request) {
        // Reauth starts as soon as the request reaches this chain; the inner switchMap waits for
        // its ReauthResult before updating.
        LiveData<ReauthResult> reauthResult = this.reauthenticate(request.getPassword());
        return Transformations.switchMap(reauthResult, (authResult) -> onEmailReauth(request, authResult));
    }

    private LiveData<Result<CareGiverInfo>> onEmailReauth(EmailChangeRequest request, ReauthResult authResult) {
        if (authResult.getError() == null) {
            // Analytics read the last loaded user and are skipped if nothing was loaded.
            logEmailUpdate(this.userLoadResult.getValue());
            // Precondition: setUser must have posted a session earlier, since pendingUser's
            // current value is passed to updateEmail.
            return profileRepository.updateEmail(this.pendingUser.getValue(), request.getNewEmail());
        } else {
            // Wrapping the error in a fresh LiveData lets the observer see a failure through the
            // same stream as a success.
            MutableLiveData<Result<CareGiverInfo>> result = new MutableLiveData<>();
            result.postValue(new Result<>(authResult.getError()));
            return result;
        }
    }

    /**
     * A null error means the reauth task succeeded.
     */
    private class ReauthResult {
        private Exception error;

        public ReauthResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }

    private LiveData<ReauthResult> reauthenticate(String password) {
        MutableLiveData<ReauthResult> result = new MutableLiveData<>();
        // Uses the email of the user held by the auth repository, so that LiveData must already
        // have a value or this throws.
        this.userRepository.reauthenticate(this.userRepository.getUserLiveData().getValue().getEmail(), password).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // postValue lets the result be set from whatever thread the listener runs on.
                    result.postValue(new ReauthResult(null));
                } else {
                    result.postValue(new ReauthResult(task.getException()));

                }
            }
        });

        return result;
    }

    /**
     * Logs two events from one builder, renamed between builds; nothing is logged if any part of
     * the load result is null.
     */
    private void logEmailUpdate(Result<CareGiverInfo> value) {
        if (value == null || value.getValue() == null || value.getValue().getDetails() == null) {
            return;
        }
        UserProfile details = value.getValue().getDetails();

        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUpdateUserDetails");
        builder.putParam("extraUserEmail", details.getEmail());
        builder.putParam("extraUserId", details.uid);
        builder.putParam("extraUserName", details.getName());
        this.tracker.logEvent(builder.build());
        builder.setName("onUpdateFirebaseEmail");
        this.tracker.logEvent(builder.build());
    }

    private LiveData<Result<CareGiverInfo>> loadUser(UserSession session) {
        return this.profileRepository.loadUser(session);
    }

    public LiveData<Result<CareGiverInfo>> getEmailUpdateResult() {
        return emailUpdateResult;
    }

    public void setUser(UserSession session) {
        pendingUser.postValue(session);
    }

    private class EmailChangeRequest {
        private String password;
        private String newEmail;

        public EmailChangeRequest(String password, String newEmail) {
            this.password = password;
            this.newEmail = newEmail;
        }

        public String getPassword() {
            return password;
        }

        public String getNewEmail() {
            return newEmail;
        }
    }

    public void requestEmailChange(String password, String newEmail) {
        // postValue delivers on the main thread later; if two requests are posted before then,
        // only the last one is processed.
        emailRequest.postValue(new EmailChangeRequest(password, newEmail));
    }

    public LiveData<Result<CareGiverInfo>> getUserLoadResult() {
        return userLoadResult;
    }

    /**
     * Only asks the auth repository to reload; pendingUser is not reposted, so no new profile load
     * starts here.
     */
    public void refreshUser() {
        this.userRepository.reloadUser();
    }
}
