package com.cyteria.home.companion.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.calls.IncomingCallActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Test support: plays the phone's part in a device's call (pushes, and the service and screen the app starts). */
public final class PhoneCall {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<IncomingCallService> service;
    public ActivityController<IncomingCallActivity> screen;

    /** A Twilio push: type "call" or "cancel", from the device with that id. */
    public static Map<String, String> push(String type, String callSid, String deviceId) {
        Map<String, String> data = new HashMap<>();
        data.put("twi_message_type", "twilio.voice." + type);
        data.put("twi_call_sid", callSid);
        data.put("twi_from", "client:" + deviceId);
        data.put("twi_to", "client:caregiver");
        return data;
    }

    /** Hands the pushes to one new messaging service, as FCM does. */
    @SafeVarargs
    public final void deliver(Map<String, String>... pushes) {
        CompanionFirebaseMessagingService fcm = Robolectric.buildService(CompanionFirebaseMessagingService.class).create().get();
        for (Map<String, String> data : pushes) {
            fcm.onMessageReceived(new RemoteMessage("fcm", data));
        }
    }

    /** The next intent the app started IncomingCallService with (the call screen's bind is no start). */
    public Intent nextServiceIntent() {
        Intent intent;
        do {
            TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getAction() == null);
        return intent;
    }

    /** Runs the next intent the app sent to IncomingCallService; the first one creates the service. */
    public void runService() {
        runService(nextServiceIntent());
    }

    public void runService(Intent intent) {
        assertEquals(IncomingCallService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(IncomingCallService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, IncomingCallService.class), service.get().onBind(intent));
            shadowOf(soundPool()).notifyResourceLoaded(R.raw.incoming, true);
            shadowOf(soundPool()).notifyResourceLoaded(R.raw.disconnect, true);
        }
        service.withIntent(intent).startCommand(0, 1);
        TestBackend.waitFor(() -> true);
    }

    /** Shows the call screen with the next activity intent the app sent. */
    public void showScreen() {
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        showScreen(shadowOf(app).getNextStartedActivity());
    }

    public void showScreen(Intent intent) {
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        if (screen == null) {
            screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        } else {
            screen.newIntent(intent);
        }
        TestBackend.waitFor(() -> true);
    }

    /** A call from the device rings: the push reaches the service, which starts the call screen. */
    public void ring(String callSid, String deviceId) {
        deliver(push("call", callSid, deviceId));
        runService();
        showScreen();
    }

    /** Answers on the screen; the service shows the connected call on it. */
    public void answer() {
        screen.get().findViewById(R.id.btnAccept).performClick();
        showScreen();
    }

    public Notification callNotification() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        return n;
    }

    public SoundPool soundPool() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "ringtonePlayer"), "soundPool");
    }

    public boolean ringing() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "ringtonePlayer"), "playing");
    }
}
