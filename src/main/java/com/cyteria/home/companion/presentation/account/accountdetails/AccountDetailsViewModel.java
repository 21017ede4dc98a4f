/*
 * Holds the account-details state. selectedUser drives userDetails through switchMap, so each
 * session given to setUser starts a new load from the account repository, and observers of
 * userDetails see whichever load is current. The other methods pass through to the auth repository
 * (current user, Google check, reload, sign-out) or to the session repository (operation results).
 * logOut records an analytics event, removes the signed-in user's cached entries, and then signs
 * out.
 */
package com.cyteria.home.companion.presentation.account.accountdetails;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.account.UserResultCache;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.net.CareGiverInfo;

public class AccountDetailsViewModel extends ViewModel {
    private LiveData<Result<CareGiverInfo>> userDetails;
    private AuthRepository userDetailsSource;
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private MutableLiveData<UserSession> selectedUser;
    private ItemCache userCache;
    private DeviceCache deviceCache;
    private UserResultCache userResultCache;
    private SessionRepository sessionRepository;

    public AccountDetailsViewModel(AnalyticsTracker tracker,
                                   com.cyteria.home.companion.auth.AuthRepository userRepository,
                                   AuthRepository userDetailsSource,
                                   SessionRepository sessionRepository,
                                   ItemCache userCache,

                                   DeviceCache deviceCache,
                                   UserResultCache userResultCache) {
        this.tracker = tracker;
        this.userRepository = userRepository;
        this.userDetailsSource = userDetailsSource;
        this.sessionRepository = sessionRepository;
        this.userCache = userCache;
        this.deviceCache = deviceCache;
        this.userResultCache = userResultCache;
        selectedUser = new MutableLiveData<>();
        // switchMap emits nothing until selectedUser has a value; a new user replaces the previous
        // load's LiveData as the source.
        userDetails = Transformations.switchMap(selectedUser, session -> loadDetails(session));
    }

    private LiveData loadDetails(UserSession session) {
        return userDetailsSource.loadUser(session);
    }

    /**
     * Needs a signed-in user: getValue() on the user LiveData must be non-null, or the uid read
     * throws. That id is removed from the user and result caches, while the device cache is
     * emptied entirely.
     */
    private void clearUserCaches() {
        String profileId = userRepository.getUserLiveData().getValue().getUid();
        userCache.remove(profileId);
        deviceCache.clear();
        userResultCache.removeResult(profileId);
    }

    public LiveData<UserSession> getCurrentUser() {
        return userRepository.getUserLiveData();
    }

    /**
     * postValue applies the user later on the main thread, so getSelectedUser called right after
     * may still return the old one.
     */
    public void setUser(UserSession user) {
        selectedUser.postValue(user);
    }

    public LiveData<Result<CareGiverInfo>> getUserDetails() {
        return userDetails;
    }

    public boolean isGoogleUser() {
        return userRepository.isGoogleUser();
    }

    public LiveData<AuthResult2> getOperationResults() {
        return sessionRepository.observeSession();
    }

    public void refreshUser() {
        userRepository.reloadUser();
    }

    public void logOut() {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserLoggedOut");
        tracker.logEvent(builder.build());
        // Caches are cleared before signOut because clearUserCaches reads the current user id.
        clearUserCaches();
        userRepository.signOut();
    }

    /**
     * Returns the last applied value, or null before the first posted user has been applied.
     */
    public UserSession getSelectedUser() {
        return selectedUser.getValue();
    }
}
