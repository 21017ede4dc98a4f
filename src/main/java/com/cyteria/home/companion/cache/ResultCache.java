/*
 * Maps string keys to LiveData of location results; getResult returns null for a key never stored
 * or already cleared by clear.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.LocationInfo;

import java.util.HashMap;
import java.util.Map;

public class ResultCache {

    private Map<String, LiveData<Result<LocationInfo>>> cache = new HashMap<>();

    public LiveData<Result<LocationInfo>> getResult(String key) {
        return cache.get(key);
    }

    public void clear() {
        cache.clear();
    }

    public void putResult(String key, LiveData<Result<LocationInfo>> result) {
        cache.put(key, result);
    }
}
