/*
 * Checks that an explicit broadcast to FallDetectedReceiver makes the app start
 * IncomingCallActivity. The test sends the broadcast, polls until Robolectric records a started
 * activity, and then takes that activity's component class name.
 */
package com.cyteria.home.companion.presentation.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyteria.home.companion.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FallDetectedReceiverTest {

    @Test
    public void fallDetectedBroadcastOpensTheCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, FallDetectedReceiver.class));
        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // below still returns the same one.
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
