package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.ContactList;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one shared LiveData per user id so repeated requests reuse the same response stream. It
 * is backed by a HashMap and not synchronized.
 */
public class ResponseCache {
    private Map<String, MutableLiveData<Result<ContactList>>> entries = new HashMap<>();

    public LiveData<Result<ContactList>> get(String uid) {
        // Returns null when nothing is cached for that user.
        return entries.get(uid);
    }

    public void put(String uid, MutableLiveData<Result<ContactList>> response) {
        entries.put(uid, response);
    }

    public void remove(String uid) {
        entries.remove(uid);
    }
}
