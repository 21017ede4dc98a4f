/*
 * Keeps one LiveData per user id in a HashMap; AuthRepository.loadUser reads it and fills it after
 * a successful fetch.
 */
package com.cyteria.home.companion.account;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.CareGiverInfo;

import java.util.HashMap;
import java.util.Map;

public class UserResultCache {

    private Map<String, LiveData<Result<CareGiverInfo>>> resultsByKey = new HashMap<>();

    public LiveData<Result<CareGiverInfo>> getResult(String userId) {
        // Returns null for an unknown id, which loadUser treats as a cache miss.
        return resultsByKey.get(userId);
    }

    public void putResult(String userId, LiveData<Result<CareGiverInfo>> result) {
        resultsByKey.put(userId, result);
    }

    public void removeResult(String key) {
        resultsByKey.remove(key);
    }

}
