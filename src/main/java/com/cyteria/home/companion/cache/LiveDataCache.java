package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.LocationInfoList;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches LiveData of the device group list per user id. It is a plain HashMap, so it assumes
 * single-threaded access.
 */
public class LiveDataCache {
    private Map<String, MutableLiveData<Result<LocationInfoList>>> entries;

    public LiveDataCache() {
        entries = new HashMap<>();
    }

    public LiveData<Result<LocationInfoList>> getLiveData(String uid) {
        // Returns null when nothing is cached for the id.
        return entries.get(uid);
    }

    public void putLiveData(String uid, MutableLiveData<Result<LocationInfoList>> resultLiveData) {
        entries.put(uid, resultLiveData);
    }

    public void removeLiveData(String uid) {
        entries.remove(uid);
    }
}
