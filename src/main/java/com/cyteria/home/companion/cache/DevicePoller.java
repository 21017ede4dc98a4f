/*
 * Polls one device's state through CompanionApi on a shared Timer and publishes each reply as
 * LiveData. A successful reply schedules the next poll 150 seconds later. Failures retry with
 * growing delays; after the retries run out, the poller posts null and falls back to the normal
 * interval. The polling flag, checked under the object lock, decides whether a next poll is
 * scheduled, so stop and setPolling(false) end the loop once the pending task is cancelled.
 */
package com.cyteria.home.companion.cache;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CompanionApi;

import java.util.Timer;
import java.util.TimerTask;

public class DevicePoller {
    private final AnalyticsTracker analytics;
    private AuthRepository authRepository;
    private CompanionApi deviceApi;
    private Timer timer;
    private String deviceId;

    private MutableLiveData<DeviceStatus> stateLiveData;
    private TimerTask pollTask;
    /**
     * Counts the retries left in the current run of failures; reset to 3 by a success and after
     * the last retry.
     */
    private int retriesLeft = 3;
    private boolean polling;

    public DevicePoller(@NonNull AuthRepository authRepository,
                        @NonNull CompanionApi deviceApi,
                        String deviceId,
                        AnalyticsTracker analyticsTracker,
                        boolean startPolling, Timer timer) {
        this.authRepository = authRepository;
        this.deviceApi = deviceApi;
        this.analytics = analyticsTracker;
        this.deviceId = deviceId;
        this.timer = timer;
        this.stateLiveData = new MutableLiveData<>();
        this.polling = startPolling;
        if (startPolling) {
            // Fetches at once instead of waiting for a first timer delay.
            fetchState();
        }
    }

    @AnyThread
    private Object onDeviceState(DeviceStatus deviceStatus) {
        if (deviceStatus != null) {
            logDeviceState(deviceId, deviceStatus.getStatus(), deviceStatus.getTimestamp());
        }
        // A success, including a null status, ends any run of failures.
        retriesLeft = 3;
        stateLiveData.postValue(deviceStatus);
        schedulePoll(150000L);
        return null;
    }

    private synchronized void schedulePoll(long delay) {
        // A reply that arrives after stop() or setPolling(false) schedules nothing.
        if (!polling) {
            return;
        }
        // A TimerTask can be scheduled only once, so each poll needs a fresh task. Cancelling the
        // old one first keeps at most one poll pending.
        resetTask();
        timer.schedule(pollTask, delay);
    }

    @Nullable
    @AnyThread
    private Object onError(Throwable throwable) {
        // Logs the count as it was before this failure is taken off it.
        logRetry(deviceId, retriesLeft);
        long timeout = 150000L;
        // Trace from a fresh run: the first failure leaves 2 and waits (3 - 2) * 5000 = 5000 ms,
        // then 10000 ms, then 15000 ms. The fourth failure finds 0, resets to 3, posts null and
        // waits the full 150000 ms.
        if (retriesLeft > 0) {
            // each failed attempt waits 5 seconds longer before retrying
            retriesLeft--;
            timeout = (3 - retriesLeft) * 5000L;
        } else {
            retriesLeft = 3;
            stateLiveData.postValue(null);
        }
        schedulePoll(timeout);
        return null;
    }

    private void logRetry(String deviceId, int retriesLeft) {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onGotDeviceStateFailed");
        builder.putParam("extraDeviceId", deviceId);
        builder.putParam("extraRetriesLeft", retriesLeft);
        analytics.logEvent(builder.build());
    }

    private void logDeviceState(String deviceId, String deviceState, long deviceStateTimestamp) {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onGotDeviceState");
        builder.putParam("extraDeviceId", deviceId);
        builder.putParam("extraDeviceState", deviceState);
        builder.putParam("extraDeviceStatusTimestamp", deviceStateTimestamp);
        analytics.logEvent(builder.build());
    }

    private void resetTask() {
        cancelTask();
        pollTask = new PollTask();
    }

    @UiThread
    private void fetchState() {
        UserSession userSession = authRepository.getUserLiveData().getValue();

        // Without a device id or a signed-in session, the state is null and nothing is scheduled,
        // so polling stalls until setPolling(true) fetches again.
        if (deviceId == null || userSession == null || !userSession.hasUser()) {
            stateLiveData.postValue(null);
        } else {
            // The session's token, which may be null, is sent with the request. Both the reply
            // handler and the error handler schedule the next poll.
            deviceApi.getDeviceState(userSession.getToken(), deviceId)
                    .then(this::onDeviceState)
                    .exceptionally(this::onError);
        }
    }

    public LiveData<DeviceStatus> getState() {
        return stateLiveData;
    }

    public synchronized void setPolling(boolean toPoll) {
        // Set before fetching, so the reply's schedulePoll sees the new value.
        polling = toPoll;
        if (toPoll) {
            fetchState();
        } else {
            cancelTask();
        }
    }

    public synchronized void cancelTask() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    public synchronized void stop() {
        polling = false;
        cancelTask();
    }

    private class PollTask extends TimerTask {
        @Override
        public void run() {
            fetchState();
        }
    }
}
