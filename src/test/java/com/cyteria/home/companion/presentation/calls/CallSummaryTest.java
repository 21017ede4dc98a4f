/*
 * Drives the end-of-call flow on the incoming-call screen against a test backend, after each setup
 * signs up and pairs a device. Every test delivers a call push through PhoneCall, answers it,
 * hangs up, and then follows one branch: the summary form with a reason, the feedback button in
 * the ended-call dialog, or a test call that ends with no dialog. Results are checked both on
 * screen, through the latest dialog and the activity's finishing state, and on the backend through
 * the resolution stored for the device and call id.
 */
package com.cyteria.home.companion.presentation.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.voip.PhoneCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;

/**
 * Each test gets a fresh PhoneCall and its own started backend, so dialogs, resolutions and the
 * paired device never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSummaryTest {
    private final PhoneCall phone = new PhoneCall();
    private BackendServer backend;

    /**
     * The audio permission is granted before any call arrives; the backend starts before sign-up
     * and pairing, which use the returned server's state.
     */
    @Before
    public void signedInWithAPairedDevice() throws Exception {
        shadowOf(phone.app).grantPermissions("android.permission.RECORD_AUDIO");
        backend = TestBackend.start();
        TestBackend.signUp("Sam");
        TestBackend.pair("AB12CD34");
    }

    private IncomingCallActivity screen() {
        return phone.screen.get();
    }

    /** The device's call is answered and then hung up on the call screen. */
    private void hangUpAnsweredCall(Map<String, String> call) {
        phone.deliver(call);
        phone.runService();
        phone.showScreen();
        phone.answer();
        // The screen is shown a second time after the hang-up click so the test reads the activity
        // as it stands once the call has ended.
        screen().findViewById(R.id.btnHangUp).performClick();
        phone.showScreen();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the ended-call dialog, which opens the summary, and picks a reason. */
    private void summaryWithReason(String deviceId, int reason) {
        hangUpAnsweredCall(PhoneCall.push("call", "CS1", deviceId));
        dialog().findViewById(R.id.btnClose).performClick();
        // The summary form is only there once its radio group exists. The title check then relies
        // on the call lasting under ten seconds, so the timer reads like 00:03 and the prefix
        // matches.
        TestBackend.waitFor(() -> screen().findViewById(R.id.radio_group) != null);
        assertTrue(screen().getSupportActionBar().getTitle().toString().startsWith("Call Ended 00:0"));
        screen().findViewById(reason).performClick();
    }

    /** Sends the reason and waits for the answer's dialog. */
    private void confirm() {
        // The dialog shown before the click is kept so the wait ends only when a different dialog
        // appears, even if one was already showing.
        Dialog before = dialog();
        screen().findViewById(R.id.ok_btn).performClick();
        TestBackend.waitFor(() -> dialog() != before);
    }

    @Test
    public void reasonForTheCallIsSavedAsTheResolution() {
        // Picking the other reason reveals a free-text field, and its text, not the button's
        // label, is what the backend stores as the resolution.
        summaryWithReason("ch-0001", R.id.btnOther);
        EditText other = screen().findViewById(R.id.otherText);
        assertEquals(View.VISIBLE, other.getVisibility());
        other.setText("The dog jumped");
        confirm();
        assertEquals("The dog jumped", backend.resolutionOfCall("ch-0001", "CS1"));
        assertTrue(dialog() instanceof EmailSentDialog);
        assertEquals("Thank you", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        dialog().findViewById(R.id.okBtn).performClick();
        assertTrue(screen().isFinishing());
    }

    @Test
    public void failedSaveShowsAnErrorAndTheFormAgain() {
        summaryWithReason("ch-0004", R.id.btnGotUp); // not the caregiver's device
        confirm();
        // After the error the form must be usable again: the send button is back, the progress bar
        // is gone, the reason stays enabled, the screen stays open and nothing is stored.
        assertTrue(dialog() instanceof ErrorDialog);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.ok_btn).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.progressBar).getVisibility());
        assertTrue(screen().findViewById(R.id.btnGotUp).isEnabled());
        assertFalse(screen().isFinishing());
        assertNull(backend.resolutionOfCall("ch-0004", "CS1"));
    }

    @Test
    public void feedbackFromTheEndedDialogClosesTheCall() {
        hangUpAnsweredCall(PhoneCall.push("call", "CS2", "ch-0001"));
        // Feedback from the ended-call dialog skips the summary form, so no resolution is stored
        // for the call.
        dialog().findViewById(R.id.btnFeedback).performClick();
        assertEquals("Thank you", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        dialog().findViewById(R.id.okBtn).performClick();
        assertTrue(screen().isFinishing());
        assertNull(backend.resolutionOfCall("ch-0001", "CS2"));
    }

    @Test
    public void testCallEndsWithoutTheSummary() {
        Map<String, String> call = PhoneCall.push("call", "CS3", "ch-0001");
        // The testCall extra makes the hang-up finish the screen directly; a null latest dialog
        // means no dialog was shown at all in this test.
        call.put("testCall", "true");
        hangUpAnsweredCall(call);
        assertTrue(screen().isFinishing());
        assertNull(dialog());
    }
}
