/*
 * Tests of the missed-call notification (id 101): one notification counts the missed calls from a
 * caller, tapping it opens MainActivity and empties MissedCallStore, and swiping it away resets
 * the count, so the next miss reads as one again. Setup matches IncomingCallTest: a fresh backend,
 * a new account and a paired device.
 */
package com.cyteria.home.companion.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    private final PhoneCall phone = new PhoneCall();

    @Before
    public void signedInWithAPairedDevice() throws Exception {
        shadowOf(phone.app).grantPermissions("android.permission.RECORD_AUDIO");
        TestBackend.start();
        TestBackend.signUp("Mia");
        TestBackend.pair("AB12CD34");
    }

    private Notification missedCall() {
        return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String missedCallText() {
        Notification n = missedCall();
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The device calls and hangs up within a second: the phone never rings. */
    private void shortCall(String callSid) {
        // The call and its cancel reach one messaging service back to back, so no service intent
        // is ever run for this call.
        phone.deliver(PhoneCall.push("call", callSid, "ch-0001"), PhoneCall.push("cancel", callSid, "ch-0001"));
    }

    private void send(PendingIntent intent) throws Exception {
        intent.send();
        // The always-true condition just idles the main looper once, letting the PendingIntent's
        // effects run.
        TestBackend.waitFor(() -> true);
    }

    @Test
    public void missedCallsAreCountedPerCallerAndTappingOpensTheApp() throws Exception {
        phone.ring("CM1", "ch-0001");
        phone.deliver(PhoneCall.push("cancel", "CM1", "ch-0001"));
        phone.runService();
        TestBackend.waitFor(() -> "Missed call (Living room)".equals(missedCallText()));
        // This consumes the screen's start, so the next started activity seen later is the one
        // opened by the tap.
        phone.showScreen();

        shortCall("CM2");
        TestBackend.waitFor(() -> missedCallText().startsWith("2"));
        assertEquals("2 missed calls (Living room)", missedCallText());
        // The short call started no IncomingCallService.
        assertNull(shadowOf(phone.app).peekNextStartedService());

        send(missedCall().contentIntent);
        assertEquals(MainActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        // The tap also clears the stored count, so loadMissedCalls returns null.
        assertNull(new MissedCallStore(phone.app).loadMissedCalls());
    }

    @Test
    public void swipingTheMissedCallAwayClearsTheCount() throws Exception {
        shortCall("CM3");
        TestBackend.waitFor(() -> missedCall() != null);
        send(missedCall().deleteIntent);
        // Swiping the notification away starts no activity.
        assertNull(shadowOf(phone.app).peekNextStartedActivity());

        shortCall("CM4");
        TestBackend.waitFor(() -> new MissedCallStore(phone.app).loadMissedCalls() != null);
        // An extra looper pass after the store fills, so the notification is updated before its
        // text is read.
        TestBackend.waitFor(() -> true);
        assertEquals("Missed call (Living room)", missedCallText());
    }
}
