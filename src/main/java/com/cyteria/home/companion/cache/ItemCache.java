/*
 * Caches one room-list LiveData per user id; get returns null for an id with no entry.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.RoomList;

import java.util.HashMap;
import java.util.Map;

public class ItemCache {
    private Map<String, MutableLiveData<Result<RoomList>>> entries = new HashMap<>();

    public LiveData<Result<RoomList>> get(String uid) {
        return entries.get(uid);
    }

    public void put(String uid, MutableLiveData<Result<RoomList>> response) {
        entries.put(uid, response);
    }

    public void remove(String uid) {
        MutableLiveData<Result<RoomList>> liveData = entries.get(uid);
        entries.remove(uid);
        // The removed LiveData gets null, so its observers see the entry cleared instead of
        // keeping the old list.
        if (liveData != null) {
            liveData.postValue(null);
        }
    }
}
