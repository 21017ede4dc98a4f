/*
 * Records the resolution a user picks for a fall event after an incoming call and sends it to the
 * device repository. updateLastFallEventResolution logs an analytics event and then posts a
 * CallUpdate into pendingUpdate. The constructor chains pendingUpdate through switchMap, so each
 * posted update starts a call-resolution request, and results mirrors that request's LiveData. A
 * newer update replaces the source of the older one. The deviceId and callSid fields are plain
 * holders set by callers; the update path does not read them.
 */
package com.cyteria.home.companion.presentation.calls;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.net.DeviceInfo;
import com.cyteria.home.companion.net.FallEvent;

/**
 * Reports a fall event resolution after an incoming call and sends the update.
 */
public class CallViewModel extends ViewModel {


    private LiveData<Result<FallEvent>> results;
    private MutableLiveData<CallUpdate> pendingUpdate;
    private final DeviceRepository repository;

    private final AnalyticsTracker analytics;

    private String callSid;
    private String deviceId;
    private final AuthRepository authStore;

    public CallViewModel(DeviceRepository repository, AnalyticsTracker tracker, AuthRepository authStore) {
        this.analytics = tracker;
        this.repository = repository;
        this.authStore = authStore;

        this.pendingUpdate = new MutableLiveData<>();

        // switchMap runs sendUpdate only while results has an active observer. An observer that
        // attaches later still gets a request for the latest posted update, because
        // MutableLiveData keeps its last value.
        results = Transformations.switchMap(pendingUpdate, update -> sendUpdate(update));
    }

    /**
     * The signed-in user is read once, at send time, through getValue on the auth LiveData. Later
     * changes to that user do not resend the request.
     */
    private LiveData sendUpdate(CallUpdate update) {
        return repository.requestCallResolution(
                update.getDeviceId(),
                update.getCallSid(),
                update.getEvent(),
                authStore.getUserLiveData().getValue()
        );
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The analytics event is logged before the update is posted, so it is recorded even if nothing
     * observes results. postValue is asynchronous: two calls before the main thread runs keep only
     * the last CallUpdate.
     */
    public void updateLastFallEventResolution(String deviceId, final String callSid, DeviceInfo event) {
        EventBuilder builder = new EventBuilder();
        builder.setName("onFallEventUpdatedAfterIncomingCall");
        builder.putParam("extraIncomingCallSid", callSid);
        builder.putParam("extraFallEventUpdatedResolution",
                event.getResolution());
        builder.putParam("extraDeviceId", deviceId);
        analytics.logEvent(builder.build());
        pendingUpdate.postValue(new CallUpdate(deviceId, callSid, event));


    }

    public LiveData<Result<FallEvent>> getResults() {
        return results;
    }

    public void setCallSid(String callSid) {
        this.callSid = callSid;
    }

    public String getCallSid() {
        return callSid;
    }

    /**
     * This is an inner, non-static class, so each instance holds its enclosing view model. It has
     * no setters and carries exactly the three values that sendUpdate forwards to
     * requestCallResolution.
     */
    public class CallUpdate {
        private String callSid;
        private DeviceInfo event;
        private String deviceId;

        public CallUpdate(String deviceId, String callSid, DeviceInfo event) {
            this.deviceId = deviceId;
            this.callSid = callSid;
            this.event = event;
        }

        public String getCallSid() {
            return callSid;
        }

        public DeviceInfo getEvent() {
            return event;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
