/*
 * Holds one fall event of one device for the event details screen. Setting a Room loads that
 * device's details, and reporting an event logs it to analytics and then submits it. Both loads go
 * through switchMap, so a request starts when a new value is set and the matching result LiveData
 * is observed. The session comes from setUser when one was given, else from the auth store's
 * current value.
 */
package com.cyteria.home.companion.presentation.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.Room;

/**
 * One fall event of one device: loads the device's details and sends the user's reason for the
 * event.
 */
public class FallHistoryViewModel extends ViewModel {

    private final DeviceRepository repository;
    private final AnalyticsTracker analytics;
    private final AuthRepository authStore;

    /**
     * Set through setUser; when non-null it is used instead of the auth store's session.
     */
    private UserSession user;
    /**
     * Kept only for the screen to read back; neither load uses it.
     */
    private FallEvent currentEvent;
    private final MutableLiveData<Room> device;
    private final MutableLiveData<FallEvent> report;
    private final LiveData<Result<DeviceInfo>> deviceInfo;
    private final LiveData<Result<FallEvent>> reportResult;

    public FallHistoryViewModel(DeviceRepository repository, AnalyticsTracker analytics, AuthRepository authStore) {
        this.repository = repository;
        this.analytics = analytics;
        this.authStore = authStore;
        this.device = new MutableLiveData<>();
        this.report = new MutableLiveData<>();
        // Each setDevice call swaps deviceInfo over to a new request for that room.
        deviceInfo = Transformations.switchMap(device, room -> loadDevice(room));
        // Each reportEvent call swaps reportResult over to a new submission of that event.
        reportResult = Transformations.switchMap(report, event -> sendReport(event));
    }

    /**
     * Without a signed-in user nothing is requested and an error is posted.
     */
    private LiveData<Result<DeviceInfo>> loadDevice(Room room) {
        UserSession session = getSession();
        // An error Result wrapping a plain Exception, with no message, is returned in place of a
        // request.
        if (session == null || !session.hasUser() || room == null) {
            MutableLiveData<Result<DeviceInfo>> error = new MutableLiveData<>();
            error.setValue(new Result<>(new Exception()));
            return error;
        }
        return repository.requestDevice(session.getUid(), session.getToken(), room.getId());
    }

    private LiveData<Result<FallEvent>> sendReport(FallEvent event) {
        return repository.submitEvent(event.getDeviceId(), event, getSession());
    }

    private UserSession getSession() {
        // The auth store is read at call time, so a session signed in after construction is still
        // picked up.
        return user != null ? user : authStore.getUserLiveData().getValue();
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    public void setDevice(Room device) {
        this.device.setValue(device);
    }

    public void setFallEvent(FallEvent event) {
        this.currentEvent = event;
    }

    public FallEvent getCurrentEvent() {
        return currentEvent;
    }

    /**
     * The analytics event is logged before the report is set, so it is sent even if nothing
     * observes reportResult.
     */
    public void reportEvent(FallEvent event) {
        EventBuilder builder = new EventBuilder();
        builder.setName("onUserReportedFallEvent");
        builder.putParam("extraDeviceId", event.getDeviceId());
        builder.putParam("extraFallEventId", event.getEventId());
        builder.putParam("extraFallEventUpdatedResolution", event.getResolution());
        analytics.logEvent(builder.build());
        report.setValue(event);
    }

    public LiveData<Result<FallEvent>> getReportResult() {
        return reportResult;
    }

    public LiveData<Result<DeviceInfo>> getDeviceInfo() {
        return deviceInfo;
    }
}
