/*
 * Holds the state for the companion's main screen and hands most calls on to repositories and
 * caches. A user LiveData feeds two switchMap streams: one for the device list and one for the
 * device groups. Each user posted while those streams are observed starts new repository requests.
 * The constructor subscribes forever to the ResultHolder's LiveData and to an internal loading
 * LiveData. onCleared removes both observers, since nothing else detaches them. A result from the
 * holder re-posts the auth user, which reloads both streams. Loading flags are passed on to the
 * device state manager.
 */
package com.cyteria.home.companion.presentation;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.cache.ResultHolder;
import com.cyteria.home.companion.cache.ThrottledRequester;
import com.cyteria.home.companion.net.LocationInfoList;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;

import java.util.Map;

public class CompanionViewModel extends ViewModel {

    private AnalyticsTracker tracker;
    private AuthRepository userRepo;
    private DeviceRepository devicesRepo;
    private com.cyteria.home.companion.auth.AuthRepository authRepo;
    private ThrottledRequester dataRepo;
    private SessionRepository sessionManager;
    private DeviceStateManager stateStore;
    private ItemCache cache;
    private DeviceCache deviceCache;
    private DeviceStatusMerger statusMerger;
    private ResultHolder userResultHolder;
    /**
     * Source for both switchMap streams. It is written only through setUser, and since that uses
     * postValue, a new user becomes readable here only after the main thread runs the post.
     */
    private MutableLiveData<UserSession> userLive;
    private MutableLiveData<Boolean> loadingLive;
    private Observer<Result<Room>> deviceObserver;
    private Observer<Boolean> loadingObserver;
    private LiveData<Result<RoomList>> devicesLive;
    private LiveData<Result<LocationInfoList>> locationsLive;

    public CompanionViewModel(AnalyticsTracker tracker, AuthRepository userRepo,
                              DeviceRepository repo, com.cyteria.home.companion.auth.AuthRepository authRepo,
                              SessionRepository manager, ThrottledRequester dataRepo,
                              DeviceStateManager stateStore, ItemCache cache, DeviceCache deviceCache,
                              DeviceStatusMerger statusMerger, ResultHolder userResultHolder) {

        this.tracker = tracker;
        this.userRepo = userRepo;
        this.devicesRepo = repo;
        this.authRepo = authRepo;
        this.dataRepo = dataRepo;
        this.sessionManager = manager;
        this.stateStore = stateStore;
        this.cache = cache;
        this.deviceCache = deviceCache;
        this.statusMerger = statusMerger;
        this.userResultHolder = userResultHolder;

        userLive = new MutableLiveData<>();

        // The observer is kept in a field so that onCleared can remove this exact instance.
        // observeForever has no lifecycle owner that would remove it automatically.
        deviceObserver = result -> onUserResult(result);
        userResultHolder.getLiveData().observeForever(deviceObserver);

        loadingObserver = isLoading -> onLoadingChanged(isLoading);
        loadingLive = new MutableLiveData<>();
        // The loading stream is observed forever, so every setLoading call reaches
        // stateStore.setActive even when no UI is observing.
        loadingLive.observeForever(loadingObserver);

        // Each new userLive value replaces the previous source with the LiveData that fetchDevices
        // returns. The fetch runs only while devicesLive itself has an active observer.
        devicesLive = Transformations.switchMap(userLive, this::fetchDevices);
        locationsLive = Transformations.switchMap(userLive, this::fetchLocations);
    }

    // Re-posts the current user so the switch-mapped streams are reloaded
    private void onUserResult(Result result) {
        // The user is read from the auth repository, not from userLive, and the result argument is
        // never inspected. When nobody is signed in, the notification is ignored.
        UserSession user = getCurrentUser().getValue();
        if (user != null) {
            setUser(user);
        }
    }

    private void onLoadingChanged(Boolean isLoading) {
        stateStore.setActive(isLoading);
    }

    /**
     * When both token and uid are present, the repository's own LiveData is returned and no
     * wrapper is made. Otherwise a new MutableLiveData carries an error Result. For example, a
     * user with a token but a null uid gets "User Not Found", and a null user gets "No Logged In
     * User".
     */
    private LiveData fetchLocations(UserSession user) {
        MutableLiveData data = new MutableLiveData();
        if (user == null) {
            data.postValue(new Result(new Exception("No Logged In User")));
        } else {
            String token = user.getToken();
            String id = user.getUid();
            if (token != null && id != null) {
                return devicesRepo.requestDeviceGroups(id, token);
            } else {
                data.postValue(new Result(new Exception("User Not Found")));
            }
        }
        return data;
    }
    
    /**
     * Same rules as fetchLocations: a null user, token or uid yields an error Result instead of a
     * repository call.
     */
    private LiveData fetchDevices(UserSession user) {
        MutableLiveData data = new MutableLiveData();
        if (user == null) {
            data.postValue(new Result(new Exception("No Logged In User")));
        } else {
                String token = user.getToken();
                String id = user.getUid();
                if (token != null && id != null) {
                    // The repository LiveData is returned directly, so switchMap observes it in
                    // place of the local error holder.
                    return devicesRepo.requestDeviceList(id, token);
                } else {
                    data.postValue(new Result(new Exception("User Not Found")));
                }
        }
        return data;
    }

    public LiveData<UserSession> getCurrentUser() {
        return authRepo.getUserLiveData();
    }

    /**
     * The tab index is stored as the session repository's counter, and getSelectedIndex reads the
     * same counter back.
     */
    public void selectTab(int tabIndex) {
        sessionManager.setCounter(tabIndex);
    }

    @Override
    protected void onCleared() {
        loadingLive.removeObserver(loadingObserver);
        userResultHolder.getLiveData().removeObserver(deviceObserver);
        super.onCleared();
    }

    public void setUser(UserSession user)  {
        userLive.postValue(user);
    }

    /**
     * Both the result and the isUpdate flag go to the status merger. The merged map comes back
     * through getStatusesLive.
     */
    public void submitResult(Result<RoomList> result, boolean isUpdate) {
        statusMerger.update(result, isUpdate);
    }

    public void setDeviceName(String name) {
        dataRepo.requestDevice(name);
    }

    public void setLoading(boolean isLoading) {
        loadingLive.postValue(isLoading);
    }

    public LiveData<AuthResult2> getStateLive() {
        return sessionManager.observeSession();
    }

    public void refresh() {
        // The caches for the current userLive user are cleared before the auth user is reloaded.
        // The reload is skipped when authRepo is null.
        clearPending();
        if (authRepo != null) {
            authRepo.reloadUser();
        }
    }

    public void logOut() {
        EventBuilder builder = new EventBuilder();
        builder.setName("onUserLoggedOut");
        // The logout event is logged before signOut is called.
        tracker.logEvent(builder.build());
        authRepo.signOut();
    }

    public LiveData<Result<RoomList>> getDevicesLive() {
        return devicesLive;
    }

    public LiveData<Map<String, DeviceWithStatus>> getStatusesLive() {
        return statusMerger.getStatuses();
    }

    public LiveData<Result<LocationInfoList>> getLocationsLive() {
        return locationsLive;
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public int getSelectedIndex() {
        return sessionManager.getCounter();
    }

    public boolean isReady() {
        return sessionManager.isVerifyPopupDue();
    }

    public boolean isConnected() {
        return dataRepo.hasPending();
    }

    public LiveData<String> getStatusText() {
        return dataRepo.getUpdatedIds();
    }

    /**
     * Does nothing until userLive holds a user. After a setUser whose post has not yet run, this
     * sees the earlier user or none. The device cache is cleared as a whole, but the item cache
     * loses only the entry keyed by the user's uid.
     */
    public void clearPending() {
        if (userLive.getValue() != null) {
            deviceCache.clear();
            cache.remove(userLive.getValue().getUid());
        }
    }
}
