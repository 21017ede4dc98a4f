/*
 * Tracks connection status for the devices in the latest device list. applyDevices starts a
 * DevicePoller on a shared Timer for each new device id and stops those no longer listed.
 * observeDevice then builds, once per device, a MediatorLiveData that merges that poller's state
 * with push results and rewrites each raw status through resolveState using throttling and
 * staleness rules. applyDevices must have run for a device before it is observed, since
 * observeDevice reads the poller from the map. shutdown stops every poller and cancels the timer.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.voip.CompanionPushHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class DeviceStateManager {

    private AnalyticsTracker analytics;
    private AuthRepository authRepository;
    private CompanionPushHandler pushHandler;
    private CompanionApi api;
    private Map<String,DevicePoller> pollers;
    private Timer timer;
    /**
     * Merged LiveData per observed device, reused by later observeDevice calls until the device
     * leaves the list or shutdown runs.
     */
    private Map<String,LiveData<DeviceStatus>> deviceStates;
    private final ThrottledRequester throttler;
    private boolean active;

    // Milliseconds after which a reported status counts as stale.
    private static long staleThreshold = 150000;

    public DeviceStateManager(AnalyticsTracker analytics, AuthRepository authRepository,
                              CompanionPushHandler pushHandler, CompanionApi api,
                              ThrottledRequester throttler) {
        this.analytics = analytics;
        this.authRepository = authRepository;
        this.pushHandler = pushHandler;
        this.api = api;
        this.throttler = throttler;
        this.timer = new Timer();
        this.pollers = new HashMap<>();
        this.deviceStates = new HashMap<>();
    }

    public LiveData<DeviceStatus> observeDevice(String deviceId) {
        // The poller lookup fails if applyDevices has not created a poller for this id. Every
        // mediator listens to the same push LiveData, and onEvent drops pushes for other devices.
        if (!deviceStates.containsKey(deviceId)) {
            MediatorLiveData<DeviceStatus> status = new MediatorLiveData<>();
            status.addSource(pollers.get(deviceId).getState(), s -> onStatusUpdate(deviceId, status, s));
            status.addSource(pushHandler.getPushResult(), p -> onEvent(deviceId, status, p));
            deviceStates.put(deviceId, status);
        }
        return deviceStates.get(deviceId);
    }

    public void applyDevices(Result<RoomList> source, boolean isLocal) {
        Map<String, Room> newDevices = new HashMap<>();
        // A null Result or a null list gives an empty map, which stops and removes every poller.
        if (source != null && source.getValue() != null) {
            for (Room device : source.getValue()) {
                newDevices.put(device.getId(), device);
            }
        }
        syncConnections(newDevices, isLocal);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (pollers != null) {
            for (DevicePoller poller : pollers.values()) {
                poller.setPolling(active);
            }
        }
    }

    /**
     * A push is ignored when it names another device, has no numeric timestamp, or is not newer
     * than the last request sent for this device.
     */
    private void onEvent(String deviceId, MediatorLiveData<DeviceStatus> device, DeviceStatusItem item) {
        if (!item.getDeviceId().equals(deviceId)) {
            return;
        }
        long timestampMillis;
        try {
            timestampMillis = Long.parseLong(item.getTimestamp());
        } catch (NumberFormatException e) {
            return;
        }
        // A push whose timestamp is at or before the last request time is dropped; for example,
        // with a last request at 5000 ms, a push stamped 5000 ms is ignored.
        if (throttler.getLastRequestTime(deviceId) >= timestampMillis) {
            return;
        }
        // Unpair types are posted as they are and skip the throttle and staleness mapping.
        String status = "unpair".equals(item.getType()) || "manual_unpair".equals(item.getType())?
                item.getType() : resolveState(item.getStatus(), timestampMillis, deviceId);
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setStatus(status);
        deviceStatus.setTimestamp(timestampMillis);
        device.postValue(deviceStatus);
    }

    public void shutdown() {
        if (pollers != null) {
            for (DevicePoller poller : pollers.values()) {
                poller.stop();
            }
            pollers.clear();
            timer.cancel();
        }
        if (this.deviceStates != null) {
            deviceStates.clear();
        }
    }

    /**
     * A poller keeps the isLocal value it was created with; later calls only add or remove
     * pollers.
     */
    private void syncConnections(Map<String, Room> deviceMap, boolean isLocal) {
        for (Room device: deviceMap.values()) {
            if (!pollers.containsKey(device.getId())) {
                pollers.put(device.getId(), new DevicePoller(authRepository, api, device.getId(), analytics, isLocal, timer));
            }
        }
        // Keys are copied so entries can be removed while iterating. Removing the device state as
        // well means a device that returns gets a new mediator bound to its new poller.
        for (String id: new ArrayList<>(pollers.keySet())) {
            if (!deviceMap.containsKey(id)) {
                DevicePoller poller = pollers.get(id);
                if (poller != null) {
                    poller.stop();
                }
                pollers.remove(id);
                deviceStates.remove(id);
            }
        }
    }

    private void onStatusUpdate(String deviceId, MediatorLiveData<DeviceStatus> result, DeviceStatus status) {
        // The poller's DeviceStatus object is rewritten in place before posting; a null status is
        // posted as null.
        if (status != null) {
            status.setStatus(resolveState(status.getStatus(), status.getTimestamp(), deviceId));
        }
        result.postValue(status);
    }

    // Maps a reported status to the displayed one, taking throttling and staleness into account.
    private String resolveState(String originStatus, long timestampMillis, String deviceId) {
        String status = originStatus;
        // A connected report while the device is throttled is shown as calibrating.
        if (throttler.isThrottled(deviceId) && originStatus.equals("connected")) {
            status = "calibrating";
        }
        else if ((isConnectedOrInitializing(originStatus)) ||
                (!originStatus.equals("disconnected")
                && (System.currentTimeMillis() - timestampMillis > staleThreshold))) {
            // Among other cases, any status other than disconnected whose timestamp is older than
            // staleThreshold ends here; for example, one reported 200000 ms ago exceeds 150000.
            status = "disconnected";
        }
        return status;
    }

    private boolean isConnectedOrInitializing(String status) {
        return status.equals("connected") || status.equals("uninitialized");
    }
}
