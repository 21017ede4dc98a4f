/*
 * Holds the latest room result in one LiveData. postValue lets any thread publish, and of several
 * posts made before the main thread runs, only the last is delivered.
 */
package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.Room;

public class ResultHolder {
    private MutableLiveData<Result<Room>> value = new MutableLiveData<>();

    public LiveData<Result<Room>> getLiveData() {
        return value;
    }

    public void postResult(Result<Room> result) {
        value.postValue(result);
    }
}
