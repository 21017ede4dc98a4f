/*
 * Turns a user session into a live room-list result. setUser posts the session into userData, and
 * switchMap points resultData at the repository request for that session. When the token or uid is
 * missing, it points resultData at a ready-made error result instead.
 */
package com.cyteria.home.companion.presentation.introloading;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.net.RoomList;

public class IntroLoadingViewModel extends ViewModel {
    private DeviceRepository repository;

    private MutableLiveData<UserSession> userData;
    private LiveData<Result<RoomList>> resultData;

    public IntroLoadingViewModel(DeviceRepository repository) {
        this.repository = repository;
        this.userData = new MutableLiveData<>();
        this.resultData = buildResultSource();
    }



    private LiveData<Result<RoomList>> buildResultSource() {
        // switchMap drops the source built for the previous user when a new one is set, so
        // observers only see the result for the latest session.
        return Transformations.switchMap(userData, user -> loadResult(user));
    }

    private LiveData<Result<RoomList>> loadResult(UserSession user) {
        String token = null;
        String uid = null;
        if(user != null) {
            token = user.getToken();
            uid = user.getUid();
        }
        // A null user, or a session lacking either token or uid, makes no repository call and
        // yields a "No logged in user" error, which the fragment shows in its error layout.
        if(token != null && uid != null) {
            return repository.requestDeviceList(uid, token);
        }
        else {
            MutableLiveData<Result<RoomList>> resultLiveData = new MutableLiveData<>();
            resultLiveData.postValue(new Result<>(new Exception("No logged in user")));
            return resultLiveData;
        }
    }

    public LiveData<Result<RoomList>> getResult() {
        return resultData;
    }

    public void setUser(UserSession user) {
        // postValue applies the value later on the main thread, so getUser called right after
        // setUser may still return the previous session, or null the first time.
        userData.postValue(user);
    }

    public UserSession getUser() {
        return userData.getValue();
    }

}
