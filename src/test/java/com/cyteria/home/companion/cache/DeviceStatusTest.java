/*
 * Feeds push messages straight into the app's messaging service. Pushes for devices in the
 * dashboard list update its live statuses after the display rules and raise no notification. A
 * push that lacks a type and a time becomes a notification instead. A third test starts polling
 * for a device the backend refuses, and counts analytics log lines to check that a poller stopped
 * while its request was out logs no second failure.
 */
package com.cyteria.home.companion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.presentation.CompanionViewModel;
import com.cyteria.home.companion.voip.CompanionFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Status pushes reach the live statuses of the devices list through the app's push path. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

    /**
     * Waits until the model's current user has a token before handing over the list.
     */
    @Test
    public void pushedStatusesAreShownAfterTheDisplayRules() {
        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) RuntimeEnvironment.getApplication();
        TestBackend.signUp("Dana");
        CompanionViewModel model = app.getDashboardPresenter().create(CompanionViewModel.class);
        TestBackend.await(model.getCurrentUser(), session -> session.getToken() != null);
        RoomList rooms = new RoomList();
        // Each room uses its id as its name too, and push sends the id as deviceName.
        for (String id : new String[] {"fresh", "stale", "connected", "uninitialized", "unpaired"}) {
            rooms.add(new Room(id, id));
        }
        // As MainActivity hands over a device list while in the background: no polling starts.
        model.submitResult(new Result<>(rooms), false);
        LiveData<Map<String, DeviceWithStatus>> statuses = model.getStatusesLive();
        // An observer keeps the LiveData active so that its value follows the pushes.
        statuses.observeForever(shown -> { });

        long now = System.currentTimeMillis();
        push("status", "fresh", "monitoring", now);
        // 151,000 ms is 151 s old; the test expects it shown as disconnected even though it
        // reported monitoring.
        push("status", "stale", "monitoring", now - 151000);
        push("status", "connected", "connected", now);
        push("status", "uninitialized", "uninitialized", now);
        push("unpair", "unpaired", null, now);
        // A push with no numeric time cannot be ordered, so the shown status stays.
        push("status", "fresh", "calibrating", "soon");

        // Waits until every listed device has a status.
        Map<String, DeviceWithStatus> shown = TestBackend.await(statuses,
                map -> map.values().stream().allMatch(s -> s != null && s.getStatus() != null));
        assertEquals("monitoring", shown.get("fresh").getStatus().getStatus());
        // Of the five devices, only the fresh monitoring push keeps its status and the unpair push
        // shows "unpair"; stale, connected and uninitialized all show disconnected.
        assertEquals("disconnected", shown.get("stale").getStatus().getStatus());
        assertEquals("disconnected", shown.get("connected").getStatus().getStatus());
        assertEquals("disconnected", shown.get("uninitialized").getStatus().getStatus());
        assertEquals("unpair", shown.get("unpaired").getStatus().getStatus());
        // Accepted pushes are not turned into notifications.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWithNoTypeOrTimeIsStillNotified() {
        // The null type is stored as a null map value, while the null timestamp becomes the string
        // "null" through String.valueOf.
        push(null, "hall", "calibrating", null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification comes from this single push.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aPollerStoppedWhileItsRequestIsOutPollsNoMore() throws Exception {
        // This test alone starts the backend, since its poll makes real requests.
        TestBackend.start();
        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) RuntimeEnvironment.getApplication();
        TestBackend.signUp("Noa");
        CompanionViewModel model = app.getDashboardPresenter().create(CompanionViewModel.class);
        TestBackend.await(model.getCurrentUser(), session -> session.getToken() != null);
        RoomList rooms = new RoomList();
        rooms.add(new Room("Unknown", "ch-none"));
        // In front, the list starts polling; the backend refuses the unknown device, which asks
        // for a retry after 5 s. The screen goes to the background before the reply comes.
        model.submitResult(new Result<>(rooms), true);
        model.setLoading(false);
        shadowOf(Looper.getMainLooper()).idle();

        // Waits for the first failed poll to be logged.
        TestBackend.waitFor(() -> failedPolls() == 1);
        // Six seconds is past the 5 s retry delay, so a poller that was still running would have
        // logged a second failure by now.
        Thread.sleep(6000);
        assertEquals(1, failedPolls());
    }

    /**
     * Counts failed device-state polls for ch-none by reading the analytics events that ShadowLog
     * captured under the FirebaseAnalytics tag.
     */
    private static long failedPolls() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                // Pollers left by earlier tests in this JVM may log their own failures.
                .filter(log -> log.msg.contains("onGotDeviceStateFailed") && log.msg.contains("extraDeviceId=ch-none"))
                .count();
    }

    /**
     * Builds the data map of one push, where String.valueOf turns the timestamp into text: now
     * gives digits, "soon" stays as it is, and null becomes "null".
     */
    private static void push(String type, String deviceId, String status, Object timestamp) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("deviceId", deviceId);
        data.put("status", status);
        data.put("timestamp", String.valueOf(timestamp));
        data.put("deviceName", deviceId);
        // A newly created service handles each push, and idling afterwards runs what it posted to
        // the main thread.
        Robolectric.buildService(CompanionFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push", data));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
