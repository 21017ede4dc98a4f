/*
 * Loads the devices with their statuses once a session is posted. Posting to the session LiveData
 * switches the devices LiveData to the merger's status map, keyed by string. Nothing is emitted
 * before the first session.
 */
package com.cyteria.home.companion.presentation.subscription;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.DeviceWithStatus;

import java.util.Map;

public class ExpiryViewModel extends ViewModel {
    private final DeviceStatusMerger deviceStatusMerger;
    private MutableLiveData<UserSession> sessionLiveData;
    private LiveData<Map<String, DeviceWithStatus>> devicesLiveData;

    public ExpiryViewModel(DeviceStatusMerger deviceStatusMerger) {
        this.deviceStatusMerger = deviceStatusMerger;
        sessionLiveData = new MutableLiveData<>();
        // Each posted session, even an equal one, replaces the source with the result of a fresh
        // getStatuses call.
        devicesLiveData = Transformations.switchMap(sessionLiveData,
                session -> loadDevices(session));
    }

    /**
     * The result does not depend on session; the session only triggers the load.
     */
    private LiveData<Map<String, DeviceWithStatus>> loadDevices(UserSession session) {
        return deviceStatusMerger.getStatuses();
    }

    public LiveData<Map<String, DeviceWithStatus>> getDevices() {
        return devicesLiveData;
    }

    public void setSession(UserSession session) {
        // Uses postValue, so the switch happens later on the main thread.
        sessionLiveData.postValue(session);
    }
}
