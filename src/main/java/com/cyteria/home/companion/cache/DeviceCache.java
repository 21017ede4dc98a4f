package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches device info LiveData by device id. clear() drops every entry without notifying existing
 * observers.
 */
public class DeviceCache {
    private Map<String, LiveData<Result<DeviceInfo>>> entries = new HashMap<>();

    public LiveData<Result<DeviceInfo>> getEntry(String deviceId) {
        // Returns null on a cache miss.
        return entries.get(deviceId);
    }

    public void clear() {
        entries.clear();
    }

    public void putEntry(String deviceId, LiveData<Result<DeviceInfo>> response) {
        entries.put(deviceId, response);
    }
}
