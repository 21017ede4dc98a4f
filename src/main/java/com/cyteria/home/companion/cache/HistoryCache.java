package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.presentation.history.HistoryFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A two-level cache: device id, then filter, maps to the fall events. Each filter under a
 * device has its own LiveData.
 */
public class HistoryCache {

    private Map<String,
            Map<HistoryFilter, LiveData<Result<List<FallEvent>>>>> entries = new HashMap<>();

    public LiveData<Result<List<FallEvent>>> getEntry(String deviceId, HistoryFilter filter) {
        // Returns null when either the device or the filter is missing.
        return entries.get(deviceId) != null ? entries.get(deviceId).get(filter) : null;
    }

    public void clear() {
        entries.clear();
    }

    public void putEntry(String deviceId,
                         HistoryFilter filter, LiveData<Result<List<FallEvent>>> response) {
        // The inner map is created lazily on the first put for a device.
        if (entries.get(deviceId) == null) {
            entries.put(deviceId, new HashMap<>());
        }
        entries.get(deviceId).put(filter, response);

    }
}
