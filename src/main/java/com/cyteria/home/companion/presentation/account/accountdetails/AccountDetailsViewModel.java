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

/**
 * Holds the selected user and exposes that user's details, session state and account actions.
 */
public class AccountDetailsViewModel extends ViewModel {
    private LiveData<Result<CareGiverInfo>> userDetails;
    private AuthRepository userDetailsSource;
    private AnalyticsTracker tracker;
    private com.cyteria.home.companion.auth.AuthRepository userRepository;
    private MutableLiveData<UserSession> selectedUser;
    private ItemCache userCache;
    private DeviceCache sessionCache;
    private UserResultCache profileSyncer;
    private SessionRepository authRepository;

    public AccountDetailsViewModel(AnalyticsTracker tracker,
                                   com.cyteria.home.companion.auth.AuthRepository userSession,
                                   AuthRepository profileLoader,
                                   SessionRepository authRepository,
                                   ItemCache userCache,

                                   DeviceCache sessionCache,
                                   UserResultCache profileSyncer) {
        this.tracker = tracker;
        this.userRepository = userSession;
        this.userDetailsSource = profileLoader;
        this.authRepository = authRepository;
        this.userCache = userCache;
        this.sessionCache = sessionCache;
        this.profileSyncer = profileSyncer;
        selectedUser = new MutableLiveData<>();
        // Each new selected user switches the details source to a fresh load, dropping the
        // previous one.
        userDetails = Transformations.switchMap(selectedUser, session -> loadDetails(session));
    }

    private LiveData loadDetails(UserSession session) {
        return userDetailsSource.loadUser(session);
    }

    /**
     * Clears cached data for the signed-in user before sign-out; throws if no current user value
     * exists.
     */
    private void syncProfileEmail() {
        String profileId = userRepository.getUserLiveData().getValue().getUid();
        userCache.remove(profileId);
        sessionCache.clear();
        profileSyncer.removeResult(profileId);
    }

    public LiveData<UserSession> getCurrentUser() {
        return userRepository.getUserLiveData();
    }

    public void setUser(UserSession user) {
        // postValue delivers on the main thread later, so getSelectedUser may still return the old
        // user right after.
        selectedUser.postValue(user);
    }

    public LiveData<Result<CareGiverInfo>> getUserDetails() {
        return userDetails;
    }

    public boolean isEmailVerified() {
        // Reports whether the current user signed in with Google; the fragment treats that as
        // verified.
        return userRepository.isGoogleUser();
    }

    public LiveData<AuthResult2> getOperationResults() {
        return authRepository.observeSession();
    }

    public void refreshUser() {
        userRepository.reloadUser();
    }

    public void logOut() {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserLoggedOut");
        tracker.logEvent(builder.build());
        // Caches are cleared before signOut because syncProfileEmail reads the current user id.
        syncProfileEmail();
        userRepository.signOut();
    }

    public UserSession getSelectedUser() {
        return selectedUser.getValue();
    }
}
