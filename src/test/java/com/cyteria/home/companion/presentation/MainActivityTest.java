/*
 * Drives MainActivity under Robolectric against a backend started for each test. Before launch,
 * the signed-in user, device pairing and COMPANION_SETTINGS values are set up through TestBackend
 * and the preferences. launch() waits until MainActivity either shows a fragment in contentMain or
 * starts an activity for result, and the test then asserts which one happened: main tabs for a
 * user with a device, or IntroActivity with EXTRA_OPEN_SCREEN 0 after logout and 1 when the user
 * has no device. start() records every controller it creates in started, so tearDown can close
 * each one.
 */
package com.cyteria.home.companion.presentation;

import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.presentation.auth.login.LoginFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFragment;
import com.cyteria.home.companion.presentation.welcome.AudioPermissionDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** MainActivity's start: it follows the signed-in user and the device list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by the permission shadows and settings(), so both work on the same application
     * instance the activities run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private MainActivity main;
    /**
     * Filled only by start(); launch() also goes through start(), so MainActivity and any
     * IntroActivity built from its intent end up here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Kept in a field because failedDeviceListOffersRetry stops this server to make the device
        // list request fail.
        backend = TestBackend.start();
        // Granted for every test; audioPermissionIsAskedUntilGranted is the one test that denies
        // it, which shows the AudioPermissionDialog at launch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The auth stand-in outlives the test: no screen of it may follow later users.
        started.forEach(ActivityController::close);
    }

    @Test
    public void userWithDevicesSeesMainTabsUntilLoggedOut() throws Exception {
        FirebaseUser user = TestBackend.signUp("Dana");
        TestBackend.pair("AB12CD34");
        // With the EULA accepted and first_setup false, the intro opened after logout shows
        // LoginFragment. OnboardingTest uses the same EXTRA_OPEN_SCREEN 0 with no such settings
        // and gets EulaFragment.
        settings().edit().putBoolean("accepted_eula", true).putBoolean("first_setup", false).commit();
        launch();
        // The flag only turns true once the device list has come back with the paired device, so
        // the tabs are checked after that load.
        waitFor(() -> settings().getBoolean("user_has_a_device", false));
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.contentMain);
        // MainFragment receives the signed-in user as a serialized UserSession under "extra_user";
        // its uid must match the account just created.
        assertEquals(user.getUid(), ((UserSession) tabs.getArgs().getSerializable("extra_user")).getUid());
        // A user with a device stays on MainActivity: nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        ViewModelProviders.of(main).get(CompanionViewModel.class).logOut();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same extra leads to a different screen depending on stored settings. Here 0 plus the
        // seeded EULA flags gives LoginFragment, while the no-device test below gets 1 and
        // PairingFragment.
        assertEquals(0, intent.getIntExtra("EXTRA_OPEN_SCREEN", -1));
        // A known user of this phone goes straight to sign-in.
        IntroActivity intro = start(IntroActivity.class, intent);
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.contentIntro) instanceof LoginFragment);
    }

    @Test
    public void userWithoutDeviceIsSentToPairing() {
        TestBackend.signUp("Pat");
        launch();
        // No pair() call for this user, so the device list comes back empty and MainActivity hands
        // over to the intro instead of showing tabs.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("EXTRA_OPEN_SCREEN", -1));
        IntroActivity intro = start(IntroActivity.class, intent);
        waitFor(() -> intro.getSupportFragmentManager().findFragmentById(R.id.contentIntro) instanceof PairingFragment);
        // The flag stays at its default because no device was found.
        assertFalse(settings().getBoolean("user_has_a_device", false));
    }

    @Test
    public void failedDeviceListOffersRetry() throws Exception {
        TestBackend.signUp("Rita");
        // Stopped before launch so the first device list request fails and the launch error dialog
        // with btnRetry appears.
        backend.stop();
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnRetry) != null);
        Dialog launchError = ShadowDialog.getLatestDialog();
        // Brought back and given a device before the retry click, so the retried request succeeds
        // and sets user_has_a_device.
        TestBackend.start();
        TestBackend.pair("EF56GH78");
        launchError.findViewById(R.id.btnRetry).performClick();
        // Checked right after the click: the button is disabled while the retried request is under
        // way, before the dialog closes.
        assertFalse(launchError.findViewById(R.id.btnRetry).isEnabled());
        waitFor(() -> !launchError.isShowing());
        waitFor(() -> settings().getBoolean("user_has_a_device", false));
    }

    @Test
    public void verifyReminderComesAtTheThresholdAndSendsTheMail() throws Exception {
        FirebaseUser user = TestBackend.signUp("Vic");
        TestBackend.pair("AB12CD34");
        // The threshold (remote_verify_popup_number) is 5; one start short of it counts up.
        settings().edit().putInt("app_start_without_verify_popup", 4).commit();
        launch();
        // One start short of the threshold: 4 becomes 5 on this launch and no reminder is shown
        // yet.
        assertEquals(5, settings().getInt("app_start_without_verify_popup", 0));
        assertNull(dialogWith(R.id.send));
        // The first activity is closed so the second launch is a separate start that reads the
        // stored 5.
        started.get(0).close();
        launch();
        waitFor(() -> dialogWith(R.id.send) != null);
        // When the reminder shows, the counter goes back to 0, so the next reminder needs another
        // full run of starts.
        assertEquals(0, settings().getInt("app_start_without_verify_popup", -1));
        dialogWith(R.id.send).findViewById(R.id.send).performClick();
        waitFor(() -> dialogWith(R.id.sentMsg) != null);
        // The confirmation text is built from the account's email through
        // msg_account_verification.
        assertEquals(main.getString(R.string.msg_account_verification, user.getEmail()),
                ((TextView) dialogWith(R.id.sentMsg).findViewById(R.id.sentMsg)).getText().toString());
        assertTrue(FirebaseAuth.getInstance().openVerificationMail(user.getEmail()));
    }

    @Test
    public void audioPermissionIsAskedUntilGranted() throws Exception {
        // Overrides the grant from setUp so MainActivity adds the AudioPermissionDialog under its
        // simple class name as tag.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TestBackend.signUp("Abe");
        TestBackend.pair("AB12CD34");
        launch();
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AudioPermissionDialog.class.getSimpleName());
        prompt.getDialog().findViewById(R.id.allowPermissionBtn).performClick();
        // The dialog's allow button makes MainActivity request the permission with request code
        // 66.
        assertEquals(66, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric records the request without answering it, so the test grants the permission
        // and calls the result callback itself with the same code 66.
        main.onRequestPermissionsResult(66, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(AudioPermissionDialog.class.getSimpleName()) == null);
    }

    /**
     * Waits for either outcome of the start, a main fragment or an activity started for result, so
     * callers can assert which one it was.
     */
    private void launch() {
        main = start(MainActivity.class, null);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.contentMain) != null
                || shadowOf(main).peekNextStartedActivityForResult() != null);
    }

    /**
     * setup() runs the activity through create, start and resume. The controller is stored so
     * tearDown closes it even when the test fails.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Searches every shown dialog, not only the latest one, and returns the first that is still
     * showing and contains the view, or null if none does.
     */
    private static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The same preferences file the app reads, so values written here before launch decide its
     * start path.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("COMPANION_SETTINGS", Context.MODE_PRIVATE);
    }
}
