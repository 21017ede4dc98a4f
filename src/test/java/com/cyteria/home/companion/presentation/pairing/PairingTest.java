/*
 * Exercises pairing a device by pincode under Robolectric, with a fresh local backend per test,
 * from two entry points: the intro reached when a signed-in user has no device, and the add-device
 * action in the main screen's device list. Tests type or paste an eight-character code into eight
 * single-character fields and press pair. They then follow the flow to naming the device, to the
 * failure screen or to login, and check the backend's records. waitFor and waitForTop gate each
 * step on the screen state before the next click.
 */
package com.cyteria.home.companion.presentation.pairing;

import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.auth.login.LoginFragment;
import com.cyteria.home.companion.presentation.device.CaregiversFragment;
import com.cyteria.home.companion.presentation.device.DeviceNameFragment;
import com.cyteria.home.companion.presentation.device.MyDevicesFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.support.SupportFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * Started fresh in setUp for each test; tests read device owners and names from it.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /** Signed in with no device, the app's start opens the intro on the pairing screen. */
    private IntroActivity introPairing() {
        // MainActivity is built only for its redirect: with a signed-in user and no paired device
        // it starts another activity, whose intent then builds IntroActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda store the started intent, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next[0]).setup().get();
        // The intro is returned only once its top fragment is the pairing screen.
        waitFor(() -> intro.fetchTopFragment() instanceof PairingFragment);
        return intro;
    }

    /** Types each character into the field that has the focus, as a keyboard does. */
    private static void type(BaseActivity activity, String code) {
        // Typing starts in the first digit field, and each later character goes to whichever field
        // has focus, so the result depends on the app moving focus after each character, as the
        // first test checks.
        activity.findViewById(R.id.etPincodeDigit1).requestFocus();
        for (char c : code.toCharArray()) {
            ((EditText) focus(activity)).setText(String.valueOf(c));
        }
    }

    /** The focused view (Activity.getCurrentFocus answers null under Robolectric here). */
    private static View focus(BaseActivity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    static <T> T waitForTop(BaseActivity activity, Class<T> type) {
        // Requiring isResumed as well as the type keeps callers from acting on a fragment that is
        // on top but not yet resumed; package-private, so other tests in the package can share it.
        waitFor(() -> type.isInstance(activity.fetchTopFragment()) && activity.fetchTopFragment().isResumed());
        return type.cast(activity.fetchTopFragment());
    }

    @Test
    public void pairsFromTheIntroAndNamesTheFirstDevice() {
        FirebaseUser user = TestBackend.signUp("Dana");
        IntroActivity intro = introPairing();
        // The logout button is visible on intro pairing, while the test from My devices finds it
        // gone.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.logoutButton).getVisibility());

        // A character moves the focus on; delete in an empty field moves it back.
        type(intro, "E");
        EditText second = intro.findViewById(R.id.etPincodeDigit2);
        assertEquals(second, focus(intro));
        // DEL is dispatched to the second field, which is empty at that point, and focus goes back
        // to the first.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(R.id.etPincodeDigit1, focus(intro).getId());
        type(intro, "EF56GH78");
        // After eight characters focus stays on the last field.
        assertEquals(R.id.etPincodeDigit8, focus(intro).getId());
        intro.findViewById(R.id.btnPairDevice).performClick();
        waitFor(() -> intro.findViewById(R.id.btnStart).isShown());
        // The backend records the signed-up user as owner of ch-0002, the device behind EF56GH78.
        assertEquals(user.getUid(), backend.ownerOf("ch-0002"));
        // The analytics event carries the flag's own value.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log ->
                log.msg.matches("event onUserPairingSuccessful.* extraEnteredManually=(true|false)( .*)?")));

        intro.findViewById(R.id.btnStart).performClick();
        waitForTop(intro, DeviceNameFragment.class);
        TextView name = intro.findViewById(R.id.deviceName);
        waitFor(() -> name.isEnabled());
        // The name field starts with the raw value LIVING_ROOM while the room label shows Living
        // room.
        assertEquals("LIVING_ROOM", name.getText().toString());
        assertEquals("Living room", ((TextView) intro.findViewById(R.id.room_name)).getText().toString());
        name.setText("Den");
        assertEquals("27", ((TextView) intro.findViewById(R.id.deviceNameCounter)).getText().toString());
        intro.findViewById(R.id.saveBtn).performClick();
        // The caregivers screen follows (it opens its add form at once for a first caregiver).
        waitFor(() -> intro.getSupportFragmentManager().findFragmentByTag(CaregiversFragment.class.getCanonicalName()) != null);
        // The saved name has reached the backend by the time the caregivers screen is found.
        assertEquals("Den", backend.deviceName("ch-0002"));
    }

    @Test
    public void pairsFromMyDevicesByPastingTheCode() throws Exception {
        FirebaseUser user = TestBackend.signUp("Eli");
        TestBackend.pair("AB12CD34");
        // With a device already paired, MainActivity stays on MainFragment instead of starting the
        // intro.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTop(main, MainFragment.class);
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_more);
        waitFor(() -> main.findViewById(R.id.layoutMyDevices) != null && main.findViewById(R.id.layoutMyDevices).isShown());
        main.findViewById(R.id.layoutMyDevices).performClick();
        waitForTop(main, MyDevicesFragment.class);
        // One row, for the AB12CD34 device, confirms the list has loaded before another device is
        // added.
        waitFor(() -> ((ListView) main.findViewById(R.id.list)).getChildCount() == 1);
        main.findViewById(R.id.addDevice).performClick();
        waitForTop(main, PairingFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.logoutButton).getVisibility());

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "NP34QR56"));
        // A long click on the first digit field opens a paste popup whose first item is invoked
        // through the shadow's click listener.
        main.findViewById(R.id.etPincodeDigit1).performLongClick();
        PopupMenu paste = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(paste).getOnMenuItemClickListener().onMenuItemClick(paste.getMenu().getItem(0));
        // The pasted code fills all eight fields, so the last holds 6, the final character of
        // NP34QR56.
        assertEquals("6", ((TextView) main.findViewById(R.id.etPincodeDigit8)).getText().toString());
        main.findViewById(R.id.btnPairDevice).performClick();
        waitFor(() -> main.findViewById(R.id.btnStart).isShown());
        assertEquals(user.getUid(), backend.ownerOf("ch-0004"));

        main.findViewById(R.id.btnStart).performClick();
        waitForTop(main, DeviceNameFragment.class);
        TextView name = main.findViewById(R.id.deviceName);
        waitFor(() -> name.isEnabled());
        name.setText("Guest bathroom");
        main.findViewById(R.id.saveBtn).performClick();
        // From My devices, saving the name returns to MainFragment, whereas the intro flow went on
        // to caregivers.
        waitForTop(main, MainFragment.class);
        assertEquals("Guest bathroom", backend.deviceName("ch-0004"));
    }

    @Test
    public void aShortCodeIsNotSent() {
        TestBackend.signUp("Fay");
        IntroActivity intro = introPairing();
        // Five characters, short of the eight a full code needs.
        type(intro, "AB12C");
        intro.findViewById(R.id.btnPairDevice).performClick();
        assertEquals("Please enter the full pincode", ShadowToast.getTextOfLatestToast());
        // The button stays enabled and pairingContainer stays hidden, so the short code went
        // nowhere.
        assertTrue(intro.findViewById(R.id.btnPairDevice).isEnabled());
        assertFalse(intro.findViewById(R.id.pairingContainer).isShown());
    }

    @Test
    public void aFailedPairingOffersRetryAndSupport() {
        TestBackend.signUp("Gil");
        IntroActivity intro = introPairing();
        // ZZ99ZZ99 is a full-length code the backend does not pair, so the failure screen follows.
        type(intro, "ZZ99ZZ99");
        intro.findViewById(R.id.btnPairDevice).performClick();
        waitForTop(intro, PairingFailedFragment.class);

        intro.findViewById(R.id.tvSupport).performClick();
        waitForTop(intro, SupportFragment.class);
        // Back from support returns to the failure screen, not to pairing.
        intro.onBackPressed();
        waitForTop(intro, PairingFailedFragment.class);
        intro.findViewById(R.id.btnRetry).performClick();
        waitForTop(intro, PairingFragment.class);
        EditText first = intro.findViewById(R.id.etPincodeDigit1);
        // Retry comes back to an emptied, enabled first field.
        assertTrue(first.isEnabled());
        assertEquals("", first.getText().toString());
    }

    @Test
    public void logoutFromTheIntroPairingOpensLogin() {
        TestBackend.signUp("Hal");
        IntroActivity intro = introPairing();
        intro.findViewById(R.id.logoutButton).performClick();
        waitForTop(intro, LoginFragment.class);
        // Logout also signs the user out of FirebaseAuth.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
