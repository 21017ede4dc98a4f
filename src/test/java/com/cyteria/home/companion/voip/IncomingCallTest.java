/*
 * Robolectric tests of the incoming-call flow, driven through PhoneCall: a Twilio push goes to the
 * messaging service, the service intent it starts is run by hand, and the call screen it launches
 * is shown. Each test starts its own backend, account and paired device in the @Before method. The
 * tests check ringing, the call notification's actions and text, the screen's views, and the
 * call's hold and mute state, which is read from the service by reflection. They also check the
 * missed-call notification under id 101 and that the service stops itself when the call is over.
 */
package com.cyteria.home.companion.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.calls.CallEndedDialog;
import com.twilio.voice.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * JUnit makes a new test instance for each test, so the service and screen controllers start
     * out null every time.
     */
    private final PhoneCall phone = new PhoneCall();

    @Before
    public void signedInWithAPairedDevice() throws Exception {
        shadowOf(phone.app).grantPermissions("android.permission.RECORD_AUDIO");
        TestBackend.start();
        TestBackend.signUp("Dana");
        // pair builds its token from the signed-in user's uid, so it must come after signUp.
        TestBackend.pair("AB12CD34");
    }

    private <T extends View> T view(int id) {
        // phone.screen stays null until showScreen has run, so views can only be read after ring
        // or showScreen.
        return phone.screen.get().findViewById(id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Notification missedCall() {
        // Returns null while no missed-call notification is posted.
        return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String answerOf(Intent inviteIntent) {
        IncomingCallInvite invite = inviteIntent.getParcelableExtra("CALL_INVITE");
        // The answer given to the wrapped Twilio invite; a declined or refused call leaves
        // "rejected" here.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(invite, "callInvite"), "answer");
    }

    @Test
    public void callRingsIsAnsweredOnScreenAndHungUp() {
        phone.ring("CA1", "ch-0001");
        assertTrue(phone.ringing());
        assertTrue(shadowOf(phone.soundPool()).wasResourcePlayed(R.raw.incoming));
        // The texts are polled with waitFor's 20-second bound rather than asserted at once.
        TestBackend.waitFor(() -> text(phone.callNotification()).equals("Incoming call Living room"));
        assertEquals("Decline", phone.callNotification().actions[0].title.toString());
        assertEquals("Accept", phone.callNotification().actions[1].title.toString());
        TextView title = view(R.id.tvTitle);
        TestBackend.waitFor(() -> title.getText().toString().equals("Living room"));

        phone.answer();
        assertFalse(phone.ringing());
        // Once the call is answered, the notification no longer offers Decline and Accept.
        assertNull(phone.callNotification().actions);
        assertEquals(View.VISIBLE, view(R.id.layoutOnCall).getVisibility());
        TextView clock = view(R.id.tvCallDuration);
        // "00:01" means the clock has ticked once since the call connected.
        TestBackend.waitFor(() -> clock.getText().toString().equals("00:01"));

        view(R.id.btnHoldCall).performClick();
        view(R.id.btnMute).performClick();
        view(R.id.btnSpeaker).performClick();
        TextView state = view(R.id.tvCallSate);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("On hold", state.getText().toString());
        // The Twilio call is read from the service's callSession field to check its hold and mute
        // flags.
        Call call = ReflectionHelpers.getField(ReflectionHelpers.getField(phone.service.get(), "callSession"), "call");
        assertTrue(call.isOnHold());
        assertTrue(call.isMuted());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        view(R.id.btnHangUp).performClick();
        // Hanging up makes the app start the screen again; showScreen hands that intent to the
        // existing activity through newIntent.
        phone.showScreen();
        assertEquals(Call.State.DISCONNECTED, call.getState());
        assertTrue(shadowOf(phone.soundPool()).wasResourcePlayed(R.raw.disconnect));
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CallEndedDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestBackend.waitFor(() -> shadowOf(phone.service.get()).isStoppedBySelf());
    }

    @Test
    public void callIsAnsweredFromTheNotification() {
        phone.ring("CA2", "ch-0001");
        // actions[1] is Accept; running its saved intent on the service stands in for tapping it
        // in the shade.
        phone.runService(shadowOf(phone.callNotification().actions[1].actionIntent).getSavedIntent());
        assertFalse(phone.ringing());
        phone.showScreen();
        assertEquals(View.VISIBLE, view(R.id.layoutOnCall).getVisibility());
        assertEquals(View.GONE, view(R.id.btnAccept).getVisibility());
        view(R.id.btnHangUp).performClick();
    }

    @Test
    public void declineTappedAfterTheAnswerFailedLetsTheServiceStop() {
        phone.ring("CA8", "ch-0001");
        Notification ringing = phone.callNotification();
        // The device hangs up just as the call is answered from the notification.
        phone.deliver(PhoneCall.push("cancel", "CA8", "ch-0001"));
        phone.runService(shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
        // The Decline intent then runs after the answer failed, and the service must still stop
        // itself.
        phone.runService(shadowOf(ringing.actions[0].actionIntent).getSavedIntent());
        assertFalse(phone.ringing());
        TestBackend.waitFor(() -> shadowOf(phone.service.get()).isStoppedBySelf());
    }

    @Test
    public void callRightAfterTheLastOneEndedKeepsRinging() {
        phone.ring("CA9", "ch-0001");
        phone.answer();
        phone.deliver(PhoneCall.push("call", "CA10", "ch-0001"));
        // The second call's intent is held back and only run after the first call has been hung
        // up.
        Intent again = phone.nextServiceIntent();
        view(R.id.btnHangUp).performClick();
        phone.showScreen();
        phone.runService(again);
        long later = System.currentTimeMillis() + 1500;
        // After 1.5 seconds the new call must still ring, and the end of the previous call must
        // not have stopped the service.
        TestBackend.waitFor(() -> System.currentTimeMillis() > later);
        assertTrue(phone.ringing());
        assertFalse(shadowOf(phone.service.get()).isStoppedBySelf());
    }

    @Test
    public void declineRejectsTheCallAndClosesTheScreen() {
        phone.deliver(PhoneCall.push("call", "CA3", "ch-0001"));
        // The steps of ring are done one at a time here so that the invite intent can be kept for
        // answerOf.
        Intent invite = phone.nextServiceIntent();
        phone.runService(invite);
        phone.showScreen();

        view(R.id.btnHangUp).performClick();
        phone.showScreen();
        assertTrue(phone.screen.get().isFinishing());
        assertFalse(phone.ringing());
        assertEquals("rejected", answerOf(invite));
        TestBackend.waitFor(() -> shadowOf(phone.service.get()).isStoppedBySelf());
        // A declined call does not count as missed.
        assertNull(missedCall());
    }

    @Test
    public void cancelWhileRingingStopsTheRingAndShowsAMissedCall() {
        phone.ring("CA4", "ch-0001");
        phone.deliver(PhoneCall.push("cancel", "CA4", "ch-0001"));
        // The cancel push starts the service with another intent, and this runs it.
        phone.runService();
        assertFalse(phone.ringing());
        phone.showScreen();
        assertTrue(phone.screen.get().isFinishing());
        TestBackend.waitFor(() -> missedCall() != null);
        assertEquals("Missed call (Living room)", text(missedCall()));
        TestBackend.waitFor(() -> shadowOf(phone.service.get()).isStoppedBySelf());
    }

    @Test
    public void secondCallerIsRejectedAndItsCancelLeavesTheRingingCall() {
        phone.ring("CA5", "ch-0001");
        phone.deliver(PhoneCall.push("call", "CA6", "ch-0004"));
        Intent second = phone.nextServiceIntent();
        // A call from a second device while the first one rings is refused straight away.
        phone.runService(second);
        assertEquals("rejected", answerOf(second));
        phone.deliver(PhoneCall.push("cancel", "CA6", "ch-0004"));
        phone.runService();

        assertTrue(phone.ringing());
        assertNull(shadowOf(phone.app).peekNextStartedActivity());
        // The first call is unaffected: no new screen is started, Decline and Accept remain, and
        // no missed call is posted.
        assertEquals(2, phone.callNotification().actions.length);
        assertNull(missedCall());
    }

    @Test
    public void clockStopsAtHangUpAfterTheCallNotificationWasOpened() {
        phone.ring("CA7", "ch-0001");
        phone.answer();
        // The screen is reopened from the call notification's content intent, and the clock is
        // then polled until it leaves "00:00".
        phone.showScreen(shadowOf(phone.callNotification().contentIntent).getSavedIntent());
        TextView clock = view(R.id.tvCallDuration);
        TestBackend.waitFor(() -> !clock.getText().toString().equals("00:00"));

        view(R.id.btnHangUp).performClick();
        phone.showScreen();
        String stopped = clock.getText().toString();
        long later = System.currentTimeMillis() + 2200;
        TestBackend.waitFor(() -> System.currentTimeMillis() > later);
        // 2.2 seconds spans more than two ticks, so an unchanged text shows the clock stopped at
        // hang-up.
        assertEquals(stopped, clock.getText().toString());
    }
}
