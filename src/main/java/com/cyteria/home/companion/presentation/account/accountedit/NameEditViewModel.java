/*
 * Loads a user profile and changes its name in two steps. setUser posts a session that switchMaps
 * into a profile load. updateName takes the loaded profile, sets the new name, logs an analytics
 * event and posts the profile. That post first updates the display name on the auth user. Only if
 * that task succeeds is the profile saved through the account repository for the pending session;
 * a failure becomes a Result holding the exception. Both results flow only while getUpdateResult
 * and getUserLoadResult are observed.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;

public class NameEditViewModel extends ViewModel {
    private MutableLiveData<UserSession> pendingUser;
    private MutableLiveData<UserProfile> pendingUpdate;
    private AnalyticsTracker tracker;
    private LiveData<Result<CareGiverInfo>> userLoadResult;
    private com.cyteria.home.companion.account.AuthRepository profileRepository;
    private LiveData<Result<CareGiverInfo>> updateResult;
    private AuthRepository userRepository;

    public NameEditViewModel(AnalyticsTracker tracker, com.cyteria.home.companion.account.AuthRepository repository, AuthRepository authRepository) {
        this.tracker = tracker;
        this.profileRepository = repository;
        this.userRepository = authRepository;

        this.pendingUser = new MutableLiveData<>();
        this.pendingUpdate = new MutableLiveData<>();
        this.userLoadResult = Transformations.switchMap(pendingUser, this::loadUser);
        this.updateResult = Transformations.switchMap(pendingUpdate, this::updateDisplayNameThenProfile);
    }

    public LiveData<Result<CareGiverInfo>> getUpdateResult() {
        return this.updateResult;
    }

    private class DisplayNameResult {
        private Exception error;

        public DisplayNameResult(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }

    /**
     * Success gives a DisplayNameResult with a null error; postValue lets this run on whatever
     * thread the task listener uses.
     */
    private void postDisplayNameResult(MutableLiveData<DisplayNameResult> result, Task<Void> task) {
        if (task.isSuccessful()) {
            result.postValue(new DisplayNameResult(null));
        } else {
            result.postValue(new DisplayNameResult(task.getException()));
        }
    }

    private LiveData<Result<CareGiverInfo>> continueUpdate(UserProfile profile, DisplayNameResult result) {
        // Precondition: pendingUser holds the session set earlier through setUser.
        if (result.getError() == null) {
            return profileRepository.updateProfile(this.pendingUser.getValue(), profile);
        }

        // The failure path skips the profile save and returns the display-name error through the
        // same stream.
        MutableLiveData<Result<CareGiverInfo>> val = new MutableLiveData<>();
        val.postValue(new Result<>(result.getError()));
        return val;
    }

    private LiveData<Result<CareGiverInfo>> updateDisplayNameThenProfile(UserProfile profile) {
        // The profile save waits for the display-name task; if a newer profile is posted, the
        // outer switchMap stops forwarding this chain's result.
        return Transformations.switchMap(updateDisplayName(profile.getName()), r -> continueUpdate(profile, r));
    }

    /**
     * Sets the display name on the auth user.
     */
    private LiveData<DisplayNameResult> updateDisplayName(String displayName) {
        MutableLiveData<DisplayNameResult> result = new MutableLiveData<>();
        userRepository.updateDisplayName(displayName).addOnCompleteListener(task -> postDisplayNameResult(result, task));
        return result;
    }

    public void setUser(UserSession currentUser) {
        pendingUser.postValue(currentUser);
    }

    public void updateName(String name) {
        // Precondition: the user load must already have delivered a value with details, or this
        // getValue() chain throws.
        UserProfile profile = userLoadResult.getValue().getValue().getDetails();
        profile.setName(name);
        // Logged before any update is attempted, with the new name, so the event is sent even if
        // the update later fails.
        sendUserDetailsUpdate(profile);

        // If two updates are posted before the main thread runs, only the last profile is
        // processed.
        pendingUpdate.postValue(profile);
    }

    private void sendUserDetailsUpdate(UserProfile details) {

        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUpdateUserDetails");
        builder.putParam("extraUserEmail", details.getEmail());
        builder.putParam("extraUserId", details.uid);
        builder.putParam("extraUserName", details.getName());
        this.tracker.logEvent(builder.build());

    }

    private LiveData<Result<CareGiverInfo>> loadUser(UserSession session) {
        return this.profileRepository.loadUser(session);
    }

    public LiveData<Result<CareGiverInfo>> getUserLoadResult() {
        return this.userLoadResult;
    }
}
