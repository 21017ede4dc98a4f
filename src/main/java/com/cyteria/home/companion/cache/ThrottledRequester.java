package com.cyteria.home.companion.cache;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.net.DeviceRef;

import java.util.HashMap;
import java.util.Map;

/**
 * These interfaces allow clients to defer fit requests a minute or so to throttle the api
 * and only make requests after a user stops taking action
 */
public class ThrottledRequester {

    private final AuthRepository authRepository;
    private final DeviceRepository deviceRepository;
    private MutableLiveData<String> requestedId;
    private Map<String, Long> lastRequestTimes;
    private MutableLiveData<String> updatedIds;
    private boolean hadPending;

    public ThrottledRequester(AuthRepository authRepository, DeviceRepository deviceRepository) {
        this.authRepository = authRepository;
        this.deviceRepository = deviceRepository;
        requestedId = new MutableLiveData<>();
        lastRequestTimes = new HashMap<>();
        updatedIds = new MutableLiveData<>();
    }

    @WorkerThread
    private Result<DeviceRef> recordRequest(Result<DeviceRef> result) {
        // Only successful results are timestamped, so a failed request does not start the throttle
        // window.
        if (result != null && result.getError() == null) {
            lastRequestTimes.put(result.getValue().getDeviceId(), System.currentTimeMillis());
            updatedIds.postValue(result.getValue().getDeviceId());
        }
        return result;
    }

    /**
     * if pending requests clientside are made this will output the next id
     * @return the id of the device to be requested soon if any
     */
    public LiveData<String> getRequestedId() {
        return requestedId;
    }

    /**
     * Pass through to make request and record time of request
     * @param pincode - the pincode of the device to pair
     */
    @UiThread
    public LiveData<Result<DeviceRef>> pairDevice(String pincode) {
        // Records whether a deferred request was waiting, then clears it because this pairing
        // handles it.
        hadPending = requestedId.getValue() != null;
        requestedId.setValue(null);
        return Transformations.map(
                this.deviceRepository.requestDevicePairing(authRepository.getUserLiveData().getValue().getUid(),
                        authRepository.getUserLiveData().getValue().getToken(), pincode), this::recordRequest);
    }

    /**
     * gets notified after a successful update so we can refetch lastseen from cache
     * @return the id of the updated device after a make request
     */
    public MutableLiveData<String> getUpdatedIds() {
        return updatedIds;
    }

    /**
     * submits an id that will be queued up (only 1 deep, not thread safe from UI) and requested
     */
    public void requestDevice(String deviceId) {
        requestedId.setValue(deviceId);
    }

    public void clearRequest() {
    }

    /**
     * A device that was never requested uses a time of 0, so it is never throttled.
     */
    public boolean isThrottled(String deviceId) {
        long lastRequested = getLastRequestTime(deviceId);
        return System.currentTimeMillis() - lastRequested < 60000;
    }

    public long getLastRequestTime(String deviceId) {
        return lastRequestTimes.containsKey(deviceId) ? lastRequestTimes.get(deviceId) : 0L;
    }

    public boolean hasPending() {
        return requestedId.getValue() != null;
    }

    public boolean wasPending() {
        return hadPending;
    }
}
