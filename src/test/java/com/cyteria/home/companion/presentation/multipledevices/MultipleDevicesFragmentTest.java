/*
 * Drives the app's multiple-devices tab under Robolectric against a local test backend, checking
 * the device list, its status badges, the screens a tapped row opens and the notifications that
 * status pushes raise. Each test first signs up and pairs seeded devices through signedInWith,
 * then builds MainActivity through launch, which stores the activity and controller in fields that
 * every view helper reads, so those helpers only work after launch. Status changes are injected by
 * push, which calls the app's messaging service directly, and the tests then wait on view
 * conditions until the screen reflects them. The tests tie ch-0001 to Living room, ch-0002 to the
 * unnamed device and ch-0003 to Bedroom.
 */
package com.cyteria.home.companion.presentation.multipledevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.presentation.CompanionViewModel;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.home.HomeFragment;
import com.cyteria.home.companion.presentation.house.MyHomeFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFragment;
import com.cyteria.home.companion.presentation.roomlearning.RoomLearningFragment;
import com.cyteria.home.companion.voip.CompanionFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MultipleDevicesFragmentTest {
    /**
     * Set by signedInWith: the running backend and the signed-up user's id, used to read back the
     * home the backend holds for that user.
     */
    private BackendServer server;
    private String uid;
    /**
     * Set by launch; every view helper reads the activity, and the controller lets a test drive
     * its lifecycle and hand it new intents.
     */
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    /** Signs up, pairs the seeded devices by pincode and leaves the backend running. */
    private void signedInWith(String... pincodes) throws Exception {
        // Each test starts its own backend, so signedInWith must run before launch or push.
        server = TestBackend.start();
        uid = TestBackend.signUp("Dana").getUid();
        for (String pincode : pincodes) {
            TestBackend.pair(pincode);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Starts the app from the launcher (or the given intent) and waits for every row's badge. */
    private void launch(Intent intent, int devices) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // wait begins; with a null intent Robolectric builds a default one for MainActivity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        TestBackend.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.list);
            // A list with fewer or more children than expected fails the check, so callers must
            // pass the exact number of paired devices.
            if (list == null || list.getChildCount() != devices) {
                return false;
            }
            for (int i = 0; i < devices; i++) {
                // An empty status text means the row is bound but its status has not arrived;
                // waiting for every badge keeps later assertions from reading a blank one.
                if (((TextView) list.getChildAt(i).findViewById(R.id.status)).length() == 0) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Matches on the shown name text, so it only finds rows attached as children of the
     * RecyclerView, and the first match wins when two rows share a name.
     */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The row of the seeded device that has no name. */
    private String unnamed() {
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
            // Any row whose text is neither seeded name counts, so the nameless device is found by
            // elimination whatever text the app shows for it; with only Living room and Bedroom
            // rows the method throws.
            if (!name.equals("Living room") && !name.equals("Bedroom")) {
                return name;
            }
        }
        throw new AssertionError("no unnamed row");
    }

    private String badge(String name) {
        return ((TextView) row(name).findViewById(R.id.status)).getText().toString();
    }

    private void tap(String name) {
        row(name).findViewById(R.id.view).performClick();
        // The condition is always true, so this waitFor passes on its first check before the
        // caller reads the screen again.
        TestBackend.waitFor(() -> true);
    }

    private MultipleDevicesFragment tab() {
        // Takes the first MultipleDevicesFragment among MainFragment's child fragments;
        // Optional.get throws NoSuchElementException if the tab has not been added.
        return (MultipleDevicesFragment) mainFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MultipleDevicesFragment).findFirst().get();
    }

    private Fragment child() {
        // Null while no device screen is open in the tab's container, which the tests treat as the
        // closed state.
        return tab().getChildFragmentManager().findFragmentById(R.id.container);
    }

    private MainFragment mainFragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentMain);
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private boolean upArrow() {
        // Masks the home-as-up bit of the action bar's display options, so other option bits do
        // not affect the answer.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private String statusText() {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    private List<Notification> notifications() {
        // Reads every notification the shadow NotificationManager has recorded, so the list grows
        // across pushes within a test.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A device-status push as FCM hands it to the app's messaging service. */
    private static void push(String deviceId, String status) {
        // Holds the fields a status push carries: type, deviceId, status, a current timestamp and
        // a device name.
        Map<String, String> data = new HashMap<>();
        data.put("type", "status");
        data.put("deviceId", deviceId);
        data.put("status", status);
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The device name is set to the id, which is why the notification text checked later
        // contains the id.
        data.put("deviceName", deviceId);
        // A fresh service instance is created for each push and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(CompanionFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data));
        TestBackend.waitFor(() -> true);
    }

    @Test
    public void listShowsHomeNameAndLiveBadgesThatFollowPushes() throws Exception {
        // Three seeded devices give one row each in the monitoring, learning and not-monitoring
        // states.
        signedInWith("AB12CD34", "EF56GH78", "JK90LM12");
        launch(null, 3);
        // Waiting for the home first keeps the next condition from reading the name of a home that
        // is still null.
        TestBackend.waitFor(() -> server.homeOf(uid) != null);
        TestBackend.waitFor(() -> server.homeOf(uid).name.equals(((TextView) activity.findViewById(R.id.groupName)).getText().toString()));

        assertEquals("Monitoring", badge("Living room"));
        assertEquals("Learning the room", badge("Bedroom"));
        assertEquals("Not monitoring", badge(unnamed()));
        // The arrow is hidden on the monitoring row and shown on the learning row; after the
        // disconnect push below the Living room arrow appears too.
        assertEquals(View.GONE, row("Living room").findViewById(R.id.arrow).getVisibility());
        assertEquals(View.VISIBLE, row("Bedroom").findViewById(R.id.arrow).getVisibility());

        // Observed statuses take the push and post no notification.
        push("ch-0001", "disconnected");
        TestBackend.waitFor(() -> badge("Living room").equals("Not monitoring"));
        assertEquals(View.VISIBLE, row("Living room").findViewById(R.id.arrow).getVisibility());
        // Checked while MainActivity is on screen;
        // statusNotificationOpensTheDeviceThatIsNotMonitoring shows the same kind of push does
        // notify when nothing observes.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notMonitoringDeviceOpensItsStatusScreenWhoseSupportButtonGoesToSupportTab() throws Exception {
        signedInWith("AB12CD34", "EF56GH78");
        launch(null, 2);
        String unnamed = unnamed();
        // Living room is monitoring, and tapping it leaves the container empty, so only some
        // statuses open a screen.
        tap("Living room");
        assertNull(child());

        // The unnamed device is not monitoring; its tap opens the status screen, titled with the
        // row's text and showing an up arrow.
        tap(unnamed);
        assertTrue(child() instanceof HomeFragment);
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.status_not_monitoring)));
        assertEquals(unnamed, title());
        assertTrue(upArrow());
        // The screen follows the device's status.
        push("ch-0002", "calibrating");
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.calibrating_status)));
        // While calibrating, the learn-more button is INVISIBLE, hidden yet still holding its
        // space, unlike GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnLearnMore).getVisibility());
        push("ch-0002", "monitoring");
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.home_status_monitoring)));
        push("ch-0002", "disconnected");
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.status_not_monitoring)));

        activity.findViewById(R.id.btnLearnMore).performClick();
        // The learn-more click shows a dialog; its support button is found on the latest dialog
        // Robolectric recorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.supportBtn).performClick();
        // Pager index 3 is the support tab, as the title check that follows confirms.
        TestBackend.waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem() == 3);
        assertEquals(activity.getString(R.string.bottom_bar_support), title());
    }

    @Test
    public void statusScreenShowsNoConnectionWhenTheDeviceCannotBeLoaded() throws Exception {
        signedInWith("EF56GH78");
        launch(null, 1);
        // Stopping the backend after the list has loaded makes the device load after the tap fail,
        // so the screen must show the no-connection text.
        server.stop();
        tap(unnamed());
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.no_internet_connection)));
    }

    @Test
    public void learningDeviceOpensRoomLearningWhichClosesWhenLearningEnds() throws Exception {
        signedInWith("JK90LM12");
        launch(null, 1);
        tap("Bedroom");
        // A learning device opens room learning instead of the status screen.
        assertTrue(child() instanceof RoomLearningFragment);
        TestBackend.waitFor(() -> title().equals("Bedroom"));
        assertTrue(upArrow());

        push("ch-0003", "monitoring");
        // A monitoring push for the open device closes room learning with no tap.
        TestBackend.waitFor(() -> child() == null);
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        // Closing also resets the action bar to an empty title and no up arrow.
        assertEquals("", title());
        assertFalse(upArrow());
        assertEquals("Monitoring", badge("Bedroom"));
    }

    @Test
    public void rowsOpenTheDeviceTheyShowWhenAPlaceholderJoinsTheList() throws Exception {
        signedInWith("EF56GH78");
        launch(null, 1);
        String unnamed = unnamed();
        // Reuses the real ch-0002 entry from the shared view model, so only the order and the
        // placeholder differ from what the app built.
        DeviceWithStatus shown = ViewModelProviders.of(activity).get(CompanionViewModel.class).getStatusesLive().getValue().get("ch-0002");
        // A device that has not reported yet is a null placeholder; here it takes the first row,
        // which showed the device that is not monitoring.
        Map<String, DeviceWithStatus> devices = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the null ch-0003 entry becomes row 0, the
        // position that had shown ch-0002.
        devices.put("ch-0003", null);
        devices.put("ch-0002", shown);
        tab().updateDevices(devices);
        RecyclerView list = activity.findViewById(R.id.list);
        TestBackend.waitFor(() -> list.getChildCount() == 2);
        // The placeholder row shows an empty name, has no arrow and opens nothing when clicked.
        View empty = row("");
        assertEquals(View.GONE, empty.findViewById(R.id.arrow).getVisibility());
        empty.findViewById(R.id.view).performClick();
        assertNull(child());

        // A tap that comes before the rows are bound again opens the device its row shows.
        devices.clear();
        devices.put("ch-0002", shown);
        devices.put("ch-0003", null);
        tab().updateDevices(devices);
        // row(unnamed) finds the row by the text it shows, and the wait checks that the opened
        // screen is titled with that same device.
        row(unnamed).findViewById(R.id.view).performClick();
        TestBackend.waitFor(() -> child() instanceof HomeFragment && title().equals(unnamed));
    }

    /** Picks an item of the open popup menu by its text, as a tap would. */
    private void popupItem(String text) throws Exception {
        // Popup windows are not part of the activity's view tree, so WindowManagerGlobal is
        // reached by reflection and its private mViews list supplies the root view of each added
        // window.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        // The last root is taken as the most recently added window, the popup just opened; the
        // first ListView inside it holds the menu items.
        ListView menu = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so the adapter's item objects must render
            // as their visible text.
            if (text.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                // performItemClick passes null for the view and i as both position and id.
                menu.performItemClick(null, i, i);
                TestBackend.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the view itself is checked before its children, the first
        // match in child order is returned, and null means the subtree has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void moreOptionsAddsADeviceOrEditsTheHome() throws Exception {
        signedInWith("AB12CD34");
        launch(null, 1);
        activity.findViewById(R.id.moreOptions).performClick();
        popupItem(activity.getString(R.string.add_new_device));
        // Adding a device replaces MainFragment in contentMain with the pairing screen and its
        // toolbar title.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof PairingFragment);
        assertEquals(activity.getString(R.string.pairing_toolbar_title), title());

        // Back returns to the main screen, so moreOptions is there again for the second menu pick.
        activity.onBackPressed();
        TestBackend.waitFor(() -> true);
        activity.findViewById(R.id.moreOptions).performClick();
        popupItem(activity.getString(R.string.edit_home));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof MyHomeFragment);
    }

    @Test
    public void statusNotificationOpensTheDeviceThatIsNotMonitoring() throws Exception {
        // No activity is launched here, so the pushes arrive while no screen observes the
        // statuses.
        signedInWith("AB12CD34", "EF56GH78", "JK90LM12");
        // With no screen observing the statuses, a learning push is dropped and others notify.
        push("ch-0003", "learning");
        assertTrue(notifications().isEmpty());
        push("ch-0002", "disconnected");
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The text is the status message, then the device name in parentheses and a trailing
        // space.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.push_message_status) + " (ch-0002) ",
                notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification's content intent becomes the launching intent; the list still loads all
        // three rows before the device screen is expected.
        launch(shadowOf(notification.contentIntent).getSavedIntent(), 3);
        TestBackend.waitFor(() -> child() instanceof HomeFragment);
        TestBackend.waitFor(() -> statusText().equals(activity.getString(R.string.status_not_monitoring)));
    }

    @Test
    public void statusNotificationTappedWhileTheAppRunsInTheBackground() throws Exception {
        signedInWith("AB12CD34", "EF56GH78");
        launch(null, 2);
        // Pausing and stopping puts the activity in the background, and the push then posts a
        // notification as it does with no activity.
        controller.pause().stop();
        push("ch-0002", "disconnected");
        assertEquals(1, notifications().size());

        // newIntent hands the notification's intent to the existing activity before start and
        // resume, rather than building a new one.
        controller.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent()).start().resume();
        TestBackend.waitFor(() -> child() instanceof HomeFragment);
        assertTrue(upArrow());
    }
}
