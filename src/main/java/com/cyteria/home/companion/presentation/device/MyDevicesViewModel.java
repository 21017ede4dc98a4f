/*
 * Exposes the device map for a session. Each session posted through setUser switches the output to
 * the merger's status LiveData, which is then forwarded to observers. Nothing is emitted until a
 * first session is set.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.DeviceWithStatus;

import java.util.Map;

public class MyDevicesViewModel extends ViewModel {
    private DeviceStatusMerger repository;
    private LiveData<Map<String, DeviceWithStatus>> devicesByUser;
    private MutableLiveData<UserSession> userInput;

    private LiveData loadDevices (UserSession user) {
        return repository.getStatuses();
    }

    public MyDevicesViewModel(DeviceStatusMerger repository) {
        this.repository = repository;
        userInput = new MutableLiveData<>();
        devicesByUser = Transformations.switchMap(userInput, user -> loadDevices(user));

    }

    public LiveData<Map<String, DeviceWithStatus>> getDevices() {
        return devicesByUser;
    }

    public void setUser(UserSession session) {
        // postValue applies the session later on the main thread, so a getUser call made right
        // after this may still return the previous session.
        userInput.postValue(session);
    }

    public UserSession getUser() {
        return userInput.getValue();
    }
}
