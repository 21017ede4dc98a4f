/*
 * Turns the room being shown into a live status stream: each posted room switches the status
 * LiveData to the device state manager's stream for that room's id. The session is stored
 * alongside it.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceStateManager;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.net.Room;

public class RoomLearningViewModel extends ViewModel {
    private DeviceStateManager deviceStateManager;
    private MutableLiveData<Room> roomLiveData;
    private LiveData<DeviceStatus> statusLiveData;

    public RoomLearningViewModel(DeviceStateManager deviceStateManager) {
        this.deviceStateManager = deviceStateManager;
        roomLiveData = new MutableLiveData<>();
        // switchMap stops the previous room's source when a new room arrives, and does nothing
        // until the status LiveData is observed.
        statusLiveData = Transformations.switchMap(roomLiveData,
                room -> observeRoomStatus(room));
    }

    /**
     * room must not be null, since its id is read.
     */
    private LiveData<DeviceStatus> observeRoomStatus(Room room) {
        return deviceStateManager.observeDevice(room.getId());
    }

    private UserSession session;

    public void setSession(UserSession session) {
        this.session = session;
    }

    /**
     * Returns the last delivered value; a room passed to setRoom shows up here only after the main
     * thread handles the post.
     */
    public Room getRoom() {
        return roomLiveData.getValue();
    }

    public void setRoom(Room room) {
        // postValue works from any thread; if several posts happen before delivery, only the last
        // is kept.
        roomLiveData.postValue(room);
    }

    public LiveData<DeviceStatus> getStatus() {
        return statusLiveData;
    }
}
