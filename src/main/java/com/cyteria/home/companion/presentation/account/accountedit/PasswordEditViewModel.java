/*
 * Runs two LiveData chains for the password screen. setUser posts a session that switchMaps into a
 * profile load. requestPasswordChange posts both passwords, and the current one reauthenticates
 * the auth user's email. On success an analytics event is logged and updatePassword is called with
 * the auth repository's current user; a failure becomes an AuthResult2 holding the exception.
 * Because both results are switchMaps, a request is processed only while the update result is
 * observed.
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
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;

/**
 * Loads the user and changes the password after reauthenticating with the current one.
 */
public class PasswordEditViewModel extends ViewModel {

    private MutableLiveData<UserSession> pendingUser;
    /**
     * Built once in the constructor; continuePasswordChange reads its current value for analytics.
     */
    private final LiveData<Result<CareGiverInfo>> userLoadResult;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;
    private AuthRepository userRepository;
    private LiveData<AuthResult2> passwordUpdateResult;
    private MutableLiveData<PasswordChangeRequest> passwordRequest;
    private AnalyticsTracker tracker;

    public PasswordEditViewModel(AnalyticsTracker tracker, com.cyteria.home.companion.account.AuthRepository repository, AuthRepository userRepository) {
        this.tracker = tracker;
        this.profileRepository = repository;
        this.userRepository = userRepository;

        this.pendingUser = new MutableLiveData<>();
        this.passwordRequest = new MutableLiveData<>();
        this.userLoadResult = Transformations.switchMap(pendingUser, this::loadUser);
        // Each posted request starts a new reauth-and-update chain, and the older chain's result
        // is no longer forwarded.
        this.passwordUpdateResult = Transformations.switchMap(passwordRequest, this::processPasswordChange);

    }

    private LiveData<AuthResult2> processPasswordChange(PasswordChangeRequest request) {
        LiveData<ReauthResult> reauthResult = reauthenticate(request.getCurrentPassword());
        // updatePassword is called only after reauthentication completes, so the new password is
        // never sent with a wrong current one.
        return Transformations.switchMap(reauthResult, result -> continuePasswordChange(request, result));
    }

    private LiveData<AuthResult2> continuePasswordChange(PasswordChangeRequest request, ReauthResult result) {
        if (result.getError() == null) {
            // Now we may proceed with updating the password
            logPasswordUpdate(this.userLoadResult.getValue());
            // Takes the user from the auth repository rather than from pendingUser; that LiveData
            // must hold a value here.
            return profileRepository.updatePassword(this.userRepository.getUserLiveData().getValue(), request.getNewPassword());
        } else {
            // Send error result back to client
            MutableLiveData<AuthResult2> val = new MutableLiveData<>();
            val.postValue(new AuthResult2(result.getError()));
            return val;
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
        // Reauth needs the auth repository's user to be loaded, or getValue() returns null and
        // this throws.
        this.userRepository.reauthenticate(this.userRepository.getUserLiveData().getValue().getEmail(), password).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The switchMap in processPasswordChange reacts to this posted value;
                    // postValue allows any calling thread.
                    result.postValue(new ReauthResult(null));
                } else {
                    result.postValue(new ReauthResult(task.getException()));

                }
            }
        });

        return result;
    }

    /**
     * Logs one event with the loaded user's email, id and name; nothing is logged if any part of
     * the load result is null.
     */
    private void logPasswordUpdate(Result<CareGiverInfo> value) {
        if (value == null || value.getValue() == null || value.getValue().getDetails() == null) {
            return;
        }
        UserProfile details = value.getValue().getDetails();

        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUpdateFirebasePassword");
        builder.putParam("extraUserEmail", details.getEmail());
        builder.putParam("extraUserId", details.uid);
        builder.putParam("extraUserName", details.getName());
        this.tracker.logEvent(builder.build());
    }

    private LiveData<Result<CareGiverInfo>> loadUser(UserSession session) {
        return this.profileRepository.loadUser(session);
    }

    public LiveData<Result<CareGiverInfo>> getUserLoadResult() {
        return userLoadResult;
    }

    public void setUser(UserSession session) {
        pendingUser.postValue(session);
    }

    private class PasswordChangeRequest {
        private String currentPassword;
        private String newPassword;

        public PasswordChangeRequest(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }

        public String getCurrentPassword() {
            return currentPassword;
        }

        public String getNewPassword() {
            return newPassword;
        }
    }

    public void requestPasswordChange(@NonNull String currentPassword, @NonNull String newPassword) {
        // If two requests are posted before the main thread runs, only the last one is processed.
        passwordRequest.postValue(new PasswordChangeRequest(currentPassword, newPassword));
    }

    public LiveData<AuthResult2> getPasswordUpdateResult() {
        return passwordUpdateResult;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
