/*
 * Backs the History tab: the device list is the status merger's LiveData, and history is a
 * switchMap over the filter. loadHistory stores the device and then sets the filter, which makes a
 * request for that device. refresh clears the shared history cache and sets the same filter again.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.cache.HistoryCache;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.Room;

import java.util.List;
import java.util.Map;

/**
 * The fall history of one device: the devices to choose from, and the events of the chosen device
 * within a filter.
 */
public class HistoryViewModel extends ViewModel {

    private final DeviceRepository repository;
    private final AnalyticsTracker analytics;
    private final AuthRepository authStore;
    private final DeviceStatusMerger statusMerger;
    private final HistoryCache historyCache;

    /**
     * The device whose history is requested next; it is read when the switchMap runs, not stored
     * with the filter.
     */
    private Room device;
    private final MutableLiveData<HistoryFilter> filter;
    private final LiveData<Result<List<FallEvent>>> history;

    public HistoryViewModel(DeviceRepository repository, AnalyticsTracker analytics, AuthRepository authStore,
                            DeviceStatusMerger statusMerger, HistoryCache historyCache) {
        this.repository = repository;
        this.analytics = analytics;
        this.authStore = authStore;
        this.statusMerger = statusMerger;
        this.historyCache = historyCache;
        this.filter = new MutableLiveData<>();
        // Every filter value set, even an equal one, maps to a new repository request while
        // history is observed.
        history = Transformations.switchMap(filter, f -> requestHistory(f));
    }

    private LiveData<Result<List<FallEvent>>> requestHistory(HistoryFilter f) {
        // The device id is null when no device was set, and the session is the auth store's value
        // at the time of the request.
        return repository.requestHistory(device != null ? device.getId() : null, f,
                authStore.getUserLiveData().getValue());
    }

    /**
     * Hands out the merger's own LiveData.
     */
    public LiveData<Map<String, DeviceWithStatus>> getDevices() {
        return statusMerger.getStatuses();
    }

    public LiveData<UserSession> getUser() {
        return authStore.getUserLiveData();
    }

    /**
     * Loads the events of the device within the filter; a filter seen before is answered from the
     * cache.
     */
    public void loadHistory(Room device, HistoryFilter filter) {
        // The device must be set first: setValue runs the switchMap at once for an active
        // observer, and requestHistory reads this field.
        this.device = device;
        this.filter.setValue(filter);
    }

    /**
     * Drops every cached history and loads the current filter again.
     */
    public void refresh() {
        historyCache.clear();
        if (filter.getValue() != null) {
            // Setting the same filter object again still dispatches it, which starts a new request
            // now that the cache is empty.
            filter.setValue(filter.getValue());
        }
    }

    public Room getDevice() {
        return device;
    }

    public LiveData<Result<List<FallEvent>>> getHistory() {
        return history;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
