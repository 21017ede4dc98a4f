package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches device info LiveData by base URL. clear() drops every entry without notifying existing
 * observers.
 */
public class DeviceCache {
    private Map<String, LiveData<Result<DeviceInfo>>> entries = new HashMap<>();

    public LiveData<Result<DeviceInfo>> getEntry(String baseUrl) {
        // Returns null on a cache miss.
        return entries.get(baseUrl);
    }

    public void clear() {
        entries.clear();
    }

    public void putEntry(String baseUrl, LiveData<Result<DeviceInfo>> response) {
        entries.put(baseUrl, response);
    }
}
