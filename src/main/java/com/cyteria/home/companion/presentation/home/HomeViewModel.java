/*
 * Connects a room to its device info and the chosen device to its live status through two
 * switchMap chains. requestDeviceInfo posts a room, which is resolved through the repository with
 * the stored user. selectDevice posts a device, whose id is observed through the state manager.
 * Each new input drops the previous source, so observers see only the latest room's or device's
 * data.
 */
package com.cyteria.home.companion.presentation.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.net.Room;

public class HomeViewModel extends ViewModel {

    private DeviceStateManager stateManager;
    private DeviceRepository deviceRepository;

    private MutableLiveData<Room> deviceInput;
    private LiveData<Result<DeviceInfo>> deviceInfo;

    private MutableLiveData<DeviceInfo> selectedDevice;
    private LiveData<DeviceStatus> statusState;

    /**
     * Read only when a posted room is handled, so it must be set before that room is dispatched.
     */
    private UserSession user;


    public HomeViewModel(DeviceStateManager stateManager, DeviceRepository deviceRepository) {
        this.stateManager = stateManager;
        this.deviceRepository = deviceRepository;

        deviceInput = new MutableLiveData<>();
        deviceInfo = Transformations.switchMap(deviceInput, (Room device) -> fetchDeviceInfo(device));

        selectedDevice = new MutableLiveData<>();
        statusState = Transformations.switchMap(selectedDevice, (DeviceInfo device) -> fetchDeviceStatus(device));
    }


    /**
     * A null device passes a null id to observeDevice.
     */
    private LiveData fetchDeviceStatus(DeviceInfo device) {

        String deviceId = (null != device ? device.getDeviceId() : null);

        return stateManager.observeDevice(deviceId);
    }

    /**
     * Uses the user held when switchMap runs, not when the room was posted. A missing user or room
     * returns a LiveData that never emits, so the device-info stream stays silent.
     */
    private LiveData fetchDeviceInfo(Room device) {

        UserSession session = user;

        if (session == null || device == null) {
            return new MutableLiveData<>();
        }

        return deviceRepository.requestDevice(session.getUid(), session.getToken(), device.getId());
    }

    public LiveData<Result<DeviceInfo>> getDeviceInfo() {
        return deviceInfo;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    /**
     * postValue applies the device later on the main thread; when several are posted before that,
     * only the last is delivered.
     */
    public void selectDevice(DeviceInfo device) {
        selectedDevice.postValue(device);
    }

    /**
     * Same deferred delivery as selectDevice, so this may be called off the main thread.
     */
    public void requestDeviceInfo(Room device) {

        deviceInput.postValue(device);
    }

    public LiveData<DeviceStatus> getStatusState() {
        return statusState;
    }
}
