package com.cyteria.home.companion.voip;

import static org.junit.Assert.assertEquals;

import com.cyteria.home.companion.TestBackend;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VoipRegistrationTest {

    /** What the registration listeners reported to the log. */
    private static int reported(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void signInRegistersForCallsAndSignOutUnregisters() throws Exception {
        TestBackend.start();
        TestBackend.signUp("Reggie");
        TestBackend.waitFor(() -> reported("onRegistered") > 0);
        FirebaseAuth.getInstance().signOut();
        TestBackend.waitFor(() -> reported("onUnregistered") > 0);
        assertEquals(0, reported("onError") + reported("Unregister onError"));
    }

    @Test
    public void newPushTokenGoesToTheProfileAndRegistersAgain() throws Exception {
        BackendServer backend = TestBackend.start();
        FirebaseUser user = TestBackend.signUp("Tokyo");
        TestBackend.waitFor(() -> reported("onRegistered") > 0);
        int registrations = reported("onRegistered");

        Robolectric.buildService(CompanionFirebaseMessagingService.class).create().get().onNewToken("fcm-refreshed");
        TestBackend.waitFor(() -> backend.profileOf(user.getUid()) != null
                && "fcm-refreshed".equals(backend.profileOf(user.getUid()).get("pushToken").getAsString()));
        TestBackend.waitFor(() -> reported("onRegistered") > registrations);
    }
}
