package com.cyteria.home.companion.presentation.calls;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;

/**
 * Loads a device's info for a device id using the signed-in user's id token.
 */
public class TokenViewModel extends ViewModel {

    private LiveData<Result<DeviceInfo>> results;
    private MutableLiveData<String> deviceIdSource;
    private final DeviceRepository repository;

    private final AnalyticsTracker analytics;
    private FirebaseUser user;

    public TokenViewModel(DeviceRepository repository, AnalyticsTracker tracker) {
        this.analytics = tracker;
        this.repository = repository;
        this.deviceIdSource = new MutableLiveData<>();

        // Each posted device id starts a fresh token fetch; switchMap drops the results of any
        // earlier id still in flight.
        results = Transformations.switchMap(deviceIdSource, this::switchToken);
    }


    /**
     * A missing session or device id yields a LiveData that never emits, so observers see no
     * result rather than an error.
     */
    private LiveData fetchDevice(String deviceId, UserSession userSession) {
        if (userSession == null || deviceId == null) {
            return new MutableLiveData<>();
        }

        return repository.requestDevice(userSession.getUid(), userSession.getToken(), deviceId);
    }

    private LiveData switchToken(String deviceId) {
        // Token first, then the request: the repository call needs both uid and token from the
        // session.
        return Transformations.switchMap(fetchAuthToken(), session -> fetchDevice(deviceId, session));
    }

    /**
     * user must be set through setUser before any device is requested, otherwise getIdToken throws
     * a NullPointerException.
     */
    private MutableLiveData<UserSession> fetchAuthToken() {
        final MutableLiveData<UserSession> liveData = new MutableLiveData<>();
        // false reuses a cached token unless it has expired, avoiding a network refresh on every
        // request.
        user.getIdToken(false)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        // Stays null on failure, a null result or a null token, which fetchDevice
                        // turns into a silent no-op.
                        UserSession session = null;
                        if (task.isSuccessful() && task.getResult() != null) {
                            if (task.getResult().getToken() != null) {
                                session = new UserSession(user);
                                session.setToken(task.getResult().getToken());
                            }
                        }
                        liveData.postValue(session);
                    }
                });
        return liveData;
    }


    public LiveData<Result<DeviceInfo>> getResults() {
        return results;
    }

    public void setUser(FirebaseUser user) {
        this.user = user;
    }

    public void loadDevice(String deviceId) {
        deviceIdSource.postValue(deviceId);
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
