/*
 * Merges the per-device status LiveData of DeviceStateManager into one LiveData holding a map from
 * device id to DeviceWithStatus. Each update call drops ids missing from the new list, lets the
 * manager sync its pollers, adds null placeholders for new ids and then subscribes to every listed
 * device. The map posted is the statuses object itself, so observers receive the same instance
 * each time.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;

import java.util.HashMap;
import java.util.Map;

public class DeviceStatusMerger {

    private DeviceStateManager stateManager;
    /**
     * Keyed by device id; a null value marks a listed device that has no status yet.
     */
    private Map<String, DeviceWithStatus> statuses;
    private MediatorLiveData<Map<String, DeviceWithStatus>> liveData;

    public DeviceStatusMerger(DeviceStateManager stateManager) {
        this.stateManager = stateManager;
        this.statuses = new HashMap<>();
        this.liveData = new MediatorLiveData<>();
    }

    public LiveData<Map<String, DeviceWithStatus>> getStatuses() {
        return liveData;
    }

    public void update(Result<RoomList> source, boolean isLocal) {
        // Removal runs before applyDevices, while the manager still holds the state LiveData of
        // the devices being dropped, so removeSource gets the instance that was subscribed.
        removeMissingSources(source);
        stateManager.applyDevices(source, isLocal);
        addPlaceholders(source);
        subscribeSources(source);
    }

    private void removeMissingSources(Result<RoomList> source) {
        RoomList devices = source != null? source.getValue() : null;
        Map<String, Room> newDevices = new HashMap<>();
        if (devices != null) {
            for (Room device : devices) {
                newDevices.put(device.getId(), device);
            }
        }
        // statuses holds every subscribed device, placeholders included, before any status is
        // posted, and is the map that liveData posts.
        if (!statuses.isEmpty()) {
            // Iterating a copy allows removal from statuses during the loop.
            Map<String, DeviceWithStatus> liveDeviceMap = new HashMap<>(statuses);
            for (String key: liveDeviceMap.keySet()) {
                if (!newDevices.containsKey(key)) {
                    liveData.removeSource(stateManager.observeDevice(key));
                    statuses.remove(key);
                }
            }
            // Observers see the removal at once, not only with the next status.
            if (liveData.getValue() != null && statuses.size() < liveDeviceMap.size()) {
                liveData.postValue(statuses);
            }
        }
    }

    private void subscribeSources(Result<RoomList> source) {
        if (source != null && source.getValue() != null) {
            for (Room device : source.getValue()) {
                String id = device.getId();
                LiveData<DeviceStatus> liveDevice = stateManager.observeDevice(id);
                // Removing first lets an already subscribed device be added again with a listener
                // bound to the new Room; MediatorLiveData rejects the same source with a different
                // observer.
                liveData.removeSource(liveDevice);
                liveData.addSource(liveDevice, status -> putStatus(id, device, status));
            }
        }
    }

    private void addPlaceholders(Result<RoomList> source) {
        if (source != null && source.getValue() != null) {
            for (Room device : source.getValue()) {
                if (!statuses.containsKey(device.getId())) {
                    statuses.put(device.getId(), null);
                }
            }
        }
    }

    private void putStatus(String id, Room device, DeviceStatus status) {
        // Each status replaces the device's entry and reposts the whole map.
        statuses.put(id, new DeviceWithStatus(status, device));
        liveData.postValue(statuses);
    }
}
