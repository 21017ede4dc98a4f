/*
 * Exercises the caregiver list on the main screen's caregivers tab and in the intro flow, against
 * a test backend. Tests seed contacts with raw HTTP PUTs as another phone would, open the screen
 * with caregiversTab or introCaregivers, drive the add, edit, reorder, delete and skip paths
 * through the views, and compare the rows shown with the contacts the backend stored. setUp must
 * run first because put and the backend checks use its user and backend. Data is seeded before the
 * screen is opened so the first load already sees it. main and controller are only set by the
 * helper a test calls.
 */
package com.cyteria.home.companion.presentation.device;

import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The taller configured screen matters because rows reads only the RecyclerView's laid-out
 * children, so every row must fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CaregiversTest {
    /**
     * Seed contacts in the backend's JSON shape. Type 0 is a caregiver and shows as a row; ME has
     * type 1, the own contact, which the list hides but saves keep.
     */
    private static final String A = "{\"name\":\"A\",\"phoneNumber\":\"+12025550143\",\"priority\":0,\"type\":0}";
    private static final String B = "{\"name\":\"B\",\"phoneNumber\":\"+14155550123\",\"priority\":1,\"type\":0}";
    private static final String ME = "{\"name\":\"Me\",\"phoneNumber\":\"+12015550123\",\"priority\":0,\"type\":1}";
    private BackendServer backend;
    private FirebaseUser user;
    /** The launcher activity that ran the intro, in introCaregivers. */
    private MainActivity main;
    /** The main screen's controller, in caregiversTab. */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        user = TestBackend.signUp("Dana");
        // Unlike the call tests, setUp does not pair a device: caregiversTab pairs one, while
        // introCaregivers relies on there being none so that the intro starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /** Stores data for the signed-in user straight on the backend, as another phone would. */
    private void put(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/" + path).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        // Requests authorize as the signed-in user by uid, so the data lands under the same
        // account the app reads.
        conn.setRequestProperty("Authorization", "Bearer " + user.getUid() + ":0");
        // The try block closes the body stream before getResponseCode sends the request and reads
        // the status.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }

    private MainActivity caregiversTab() throws Exception {
        TestBackend.pair("AB12CD34");
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that a test can recreate the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.bottom_bar_caregivers) != null);
        activity.findViewById(R.id.bottom_bar_caregivers).performClick();
        // A hidden progress bar marks the end of the tab's first load, so rows read after this
        // reflect the backend's data.
        waitFor(() -> tab(activity) != null && tab(activity).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Signed in with no device: the app runs the intro, where the user pairs and names a device;
     * the caregivers step follows.
     */
    private IntroActivity introCaregivers() {
        // With no paired device, the main screen starts the intro for a result. That intent is fed
        // to a separately built IntroActivity, and main is kept so the result can be delivered
        // back later.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        int[] digits = {R.id.etPincodeDigit1, R.id.etPincodeDigit2, R.id.etPincodeDigit3, R.id.etPincodeDigit4,
                R.id.etPincodeDigit5, R.id.etPincodeDigit6, R.id.etPincodeDigit7, R.id.etPincodeDigit8};
        // Each of the eight pin fields gets one character of the pairing code, character i for
        // field i.
        for (int i = 0; i < 8; i++) {
            ((EditText) intro.findViewById(digits[i])).setText("EF56GH78".substring(i, i + 1));
        }
        intro.findViewById(R.id.btnPairDevice).performClick();
        waitFor(() -> intro.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
        intro.findViewById(R.id.btnStart).performClick();
        waitFor(() -> intro.findViewById(R.id.deviceName) != null && intro.findViewById(R.id.deviceName).isEnabled());
        ((EditText) intro.findViewById(R.id.deviceName)).setText("Kitchen");
        intro.findViewById(R.id.saveBtn).performClick();
        // An empty list opens the add form at once, with the first-caregiver dialog.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.useMine) != null);
        return intro;
    }

    /** The caregivers screen's view: a tab of the main screen, or a screen of the intro. */
    private static View tab(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CaregiversFragment) {
                return f.getView();
            }
            // getChildFragmentManager throws on a fragment that is not attached, so only added
            // fragments are searched.
            if (f.isAdded()) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof CaregiversFragment) {
                        return c.getView();
                    }
                }
            }
        }
        return null;
    }

    private static RecyclerView list(FragmentActivity activity) {
        return tab(activity).findViewById(R.id.list);
    }

    /**
     * The text of the given view id in each visible row, in screen order, such as names or
     * displayed priorities.
     */
    private static List<String> rows(FragmentActivity activity, int id) {
        RecyclerView list = list(activity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Flattens each stored contact to "name phone priority type", so that a single list comparison
     * checks order, numbering and type together.
     */
    private static List<String> names(List<BackendServer.Contact> contacts) {
        List<String> out = new ArrayList<>();
        for (BackendServer.Contact c : contacts) {
            out.add(c.name + " " + c.phoneNumber + " " + c.priority + " " + c.type);
        }
        return out;
    }

    /**
     * The edit action exists only while the list has caregivers, as addCaregiverWithSms shows
     * before and after its first save.
     */
    private static boolean editMenu(FragmentActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit) != null;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Fills the add form and saves; the form is the activity's front screen. */
    private static void fillAndSave(FragmentActivity activity, String name, String code, String phone) {
        waitFor(() -> activity.findViewById(R.id.caregiverName) != null);
        ((EditText) activity.findViewById(R.id.caregiverName)).setText(name);
        Spinner spinner = activity.findViewById(R.id.country_code_spinner);
        // The spinner entry whose text equals the code is selected; if none matches, the previous
        // selection stays. Idling the main looper after the click lets queued UI work from the
        // save run.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(code)) {
                spinner.setSelection(i);
            }
        }
        ((EditText) activity.findViewById(R.id.caregiverPhone)).setText(phone);
        activity.findViewById(R.id.saveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the success dialog once the save came back, which leaves the form. */
    private static void closeSuccess(FragmentActivity activity) {
        waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.title) != null
                && dialogText(R.id.title).equals(string(R.string.title_caregiver_added_successfully)));
        dialog().findViewById(R.id.okBtn).performClick();
        // OK leaves the form, so the wait holds until the caregivers view is shown again.
        waitFor(() -> tab(activity) != null && tab(activity).isShown());
    }

    /** Drags a row by its handle, in small steps as a finger would. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.sideIcon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float end = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float step = (end - y) / 20, i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) i * 10, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsCaregiversByPriorityWithoutTheOwnContact() throws Exception {
        // Stored priorities 5 and 2 show as 2 and 1 after sorting, so the priority column shows
        // positions starting at 1, not the stored values. The own contact is left out of the rows.
        put("emergencyContacts/home", "[{\"name\":\"Bea\",\"phoneNumber\":\"+12025550143\",\"priority\":5,\"type\":0},"
                + ME + ",{\"name\":\"Al\",\"phoneNumber\":\"+14155550123\",\"priority\":2,\"type\":0}]");
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 2);
        assertEquals(List.of("Al", "Bea"), rows(activity, R.id.name));
        assertEquals(List.of("1", "2"), rows(activity, R.id.priority));
        assertEquals(List.of("+14155550123", "+12025550143"), rows(activity, R.id.phoneNumber));
        assertEquals(View.VISIBLE, tab(activity).findViewById(R.id.addCaregiver).getVisibility());
    }

    @Test
    public void addCaregiverWithSms() throws Exception {
        MainActivity activity = caregiversTab();
        assertFalse(editMenu(activity));
        tab(activity).findViewById(R.id.addCaregiver).performClick();
        // The country code plus the digits of the number, spaces dropped, form the stored number,
        // here +44 followed by 2079460958. The first caregiver gets priority 0.
        fillAndSave(activity, "Ann", "+44", "20 7946 0958");
        assertEquals(string(R.string.msg_add_caregiver, "Ann"), dialogText(R.id.msg));
        dialog().findViewById(R.id.btnSendSms).performClick();
        closeSuccess(activity);
        waitFor(() -> rows(activity, R.id.name).equals(List.of("Ann")));
        assertEquals(List.of("+442079460958"), rows(activity, R.id.phoneNumber));
        List<BackendServer.Contact> stored = backend.contactsOf(user.getUid());
        assertEquals(List.of("Ann +442079460958 0 0"), names(stored));
        // Only the SMS button notifies the new caregiver; the next test's Done button leaves
        // wasNotified false.
        assertTrue(backend.wasNotified(stored.get(0).uid));
        assertTrue(editMenu(activity));
    }

    @Test
    public void invalidNumberIsRefusedThenSavedWithoutSms() throws Exception {
        put("emergencyContacts/home", "[" + A + "]");
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 1);
        tab(activity).findViewById(R.id.addCaregiver).performClick();
        // A three-digit number is refused with the invalid-phone dialog. After OK the form still
        // holds the name and code, so only the phone field is retyped.
        fillAndSave(activity, "Ann", "+1", "555");
        assertEquals(string(R.string.phone_invalid_error_title), dialogText(R.id.title));
        dialog().findViewById(R.id.okBtn).performClick();
        ((EditText) activity.findViewById(R.id.caregiverPhone)).setText("4155550123");
        activity.findViewById(R.id.saveBtn).performClick();
        dialog().findViewById(R.id.btnDone).performClick();
        closeSuccess(activity);
        waitFor(() -> rows(activity, R.id.name).equals(List.of("A", "Ann")));
        List<BackendServer.Contact> stored = backend.contactsOf(user.getUid());
        // A caregiver added next to an existing one goes to the end, with priority 1 after A's 0.
        assertEquals(List.of("A +12025550143 0 0", "Ann +14155550123 1 0"), names(stored));
        assertFalse(backend.wasNotified(stored.get(1).uid));
    }

    @Test
    public void editCaregiverFromItsRow() throws Exception {
        put("emergencyContacts/home", "[" + A + ",{\"name\":\"Bea\",\"phoneNumber\":\"+442079460958\",\"priority\":1,\"type\":0}]");
        String uid = backend.contactsOf(user.getUid()).get(1).uid;
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 2);
        list(activity).getChildAt(1).performClick();
        waitFor(() -> activity.findViewById(R.id.caregiverName) != null);
        assertEquals("Bea", ((EditText) activity.findViewById(R.id.caregiverName)).getText().toString());
        // The stored number is split back into the spinner's country code and the national digits
        // in the phone field.
        assertEquals("2079460958", ((EditText) activity.findViewById(R.id.caregiverPhone)).getText().toString());
        assertEquals("+44", ((Spinner) activity.findViewById(R.id.country_code_spinner)).getSelectedItem().toString());
        ((EditText) activity.findViewById(R.id.caregiverName)).setText("Beatrice");
        activity.findViewById(R.id.saveBtn).performClick();
        closeSuccess(activity);
        waitFor(() -> rows(activity, R.id.name).equals(List.of("A", "Beatrice")));
        List<BackendServer.Contact> stored = backend.contactsOf(user.getUid());
        assertEquals(List.of("A +12025550143 0 0", "Beatrice +442079460958 1 0"), names(stored));
        // An edit keeps the contact's uid and priority and only changes the name.
        assertEquals(uid, stored.get(1).uid);
    }

    @Test
    public void reorderAndDeleteSaveTheWholeList() throws Exception {
        put("emergencyContacts/home", "[" + A + "," + B + "," + ME
                + ",{\"name\":\"C\",\"phoneNumber\":\"+16175551234\",\"priority\":2,\"type\":0}"
                + ",{\"name\":\"D\",\"phoneNumber\":\"+12015550123\",\"priority\":3,\"type\":0}]");
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 4);
        // With four caregivers the add button is gone. It shows again with three, as checked
        // further down.
        assertEquals(View.GONE, tab(activity).findViewById(R.id.addCaregiver).getVisibility());
        assertTrue(editMenu(activity));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving A from position 0 to 2 shifts B and C up, which gives B, C, A, D; deleting row 3
        // then drops D.
        drag(list(activity), 0, 2);
        waitFor(() -> rows(activity, R.id.name).equals(List.of("B", "C", "A", "D")));
        list(activity).getChildAt(3).findViewById(R.id.deleteBtn).performClick();
        activity.findViewById(R.id.finish).performClick();
        waitFor(() -> names(backend.contactsOf(user.getUid())).size() == 4);
        // The saved list renumbers the caregivers from 0 in their new order and keeps the own
        // contact with priority 0 and type 1, so 5 seeded contacts become 4.
        assertEquals(List.of("B +14155550123 0 0", "Me +12015550123 0 1", "C +16175551234 1 0", "A +12025550143 2 0"),
                names(backend.contactsOf(user.getUid())));
        // The saved list comes back from the backend with three caregivers, so add shows again.
        waitFor(() -> tab(activity).findViewById(R.id.addCaregiver).getVisibility() == View.VISIBLE);
        assertEquals(List.of("B", "C", "A"), rows(activity, R.id.name));
        // Turning the screen rebuilds the tab, which gets the kept save result again.
        controller.recreate();
        // After recreation the rebuilt tab must show the saved order without another edit.
        waitFor(() -> tab(controller.get()) != null && rows(controller.get(), R.id.name).equals(List.of("B", "C", "A")));
    }

    @Test
    public void anOwnContactRemovedElsewhereIsNotSavedBack() throws Exception {
        put("emergencyContacts/home", "[" + A + "," + ME + "]");
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 1);
        // Another phone drops the own contact; adding a caregiver here loads the list again.
        put("emergencyContacts/home", "[" + A + "]");
        tab(activity).findViewById(R.id.addCaregiver).performClick();
        fillAndSave(activity, "Ann", "+44", "20 7946 0958");
        dialog().findViewById(R.id.btnDone).performClick();
        closeSuccess(activity);
        waitFor(() -> rows(activity, R.id.name).equals(List.of("A", "Ann")));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        list(activity).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        activity.findViewById(R.id.finish).performClick();
        // The wait ends once Ann's entry is gone, and then the store must hold only A.
        waitFor(() -> !names(backend.contactsOf(user.getUid())).contains("Ann +442079460958 1 0"));
        assertEquals(List.of("A +12025550143 0 0"), names(backend.contactsOf(user.getUid())));
    }

    @Test
    public void leavingTheTabCancelsEditing() throws Exception {
        put("emergencyContacts/home", "[" + A + "," + B + "]");
        MainActivity activity = caregiversTab();
        waitFor(() -> rows(activity, R.id.name).size() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        list(activity).getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> rows(activity, R.id.name).equals(List.of("B")));
        // Switching tabs and back throws away the unsaved delete. The list returns to both rows,
        // out of edit mode with hidden delete buttons, and the backend still has both contacts.
        activity.findViewById(R.id.bottom_bar_history).performClick();
        activity.findViewById(R.id.bottom_bar_caregivers).performClick();
        waitFor(() -> rows(activity, R.id.name).equals(List.of("A", "B")));
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.deleteBtn).getVisibility());
        assertEquals(2, backend.contactsOf(user.getUid()).size());
    }

    @Test
    public void introFirstCaregiverUsesMyDetailsThenFinishes() throws Exception {
        // The user's own phone number, stored for the account, is what the use-mine button copies
        // into the form, split into the national digits and the matching code.
        put("careGiver/" + user.getUid(), "{\"phoneNumber\":\"+12025550143\"}");
        IntroActivity intro = introCaregivers();
        dialog().findViewById(R.id.useMine).performClick();
        waitFor(() -> ((EditText) intro.findViewById(R.id.caregiverPhone)).getText().toString().equals("2025550143"));
        assertEquals("Dana", ((EditText) intro.findViewById(R.id.caregiverName)).getText().toString());
        intro.findViewById(R.id.saveBtn).performClick();
        dialog().findViewById(R.id.btnDone).performClick();
        closeSuccess(intro);
        waitFor(() -> rows(intro, R.id.name).equals(List.of("Dana")));
        assertEquals(List.of("Dana +12025550143 0 0"), names(backend.contactsOf(user.getUid())));
        tab(intro).findViewById(R.id.doneBtn).performClick();
        assertTrue(intro.isFinishing());
        // The intro ends with result code 101, and the same code is passed to main to trigger its
        // reload.
        assertEquals(101, shadowOf(intro).getResultCode());
        // Back on the main screen, its caregivers tab lists what the intro saved.
        shadowOf(main).receiveResult(intro.getIntent(), 101, null);
        waitFor(() -> tab(main) != null && rows(main, R.id.name).equals(List.of("Dana")));
    }

    @Test
    public void introDoneWithNoCaregiverOffersAddOrSkip() {
        IntroActivity intro = introCaregivers();
        // This closes the first-caregiver dialog and stays on an empty add form. Back returns to
        // the list, and Done with no caregivers opens the add-or-skip dialog.
        dialog().findViewById(R.id.newNumber).performClick();
        intro.onBackPressed();
        waitFor(() -> tab(intro) != null && tab(intro).findViewById(R.id.doneBtn).isShown());
        tab(intro).findViewById(R.id.doneBtn).performClick();
        assertEquals(string(R.string.default_caregiver_dialog_msg), dialogText(R.id.msg));
        dialog().findViewById(R.id.addCaregiver).performClick();
        waitFor(() -> intro.findViewById(R.id.caregiverName) != null);
        intro.onBackPressed();
        waitFor(() -> tab(intro) != null && tab(intro).findViewById(R.id.doneBtn).isShown());
        tab(intro).findViewById(R.id.doneBtn).performClick();
        // Skip finishes the intro with the same result code even though no caregiver was stored.
        dialog().findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(101, shadowOf(intro).getResultCode());
        assertTrue(backend.contactsOf(user.getUid()).isEmpty());
    }

    @Test
    public void introSaveAndLoadFailuresOfferToSkip() {
        IntroActivity intro = introCaregivers();
        dialog().findViewById(R.id.newNumber).performClick();
        // With the backend stopped, both the save and the reload on return to the list fail. The
        // list then shows its error text instead of the main layout, and its dialog's OK button is
        // labelled skip and finishes the intro.
        backend.stop();
        fillAndSave(intro, "Ann", "+1", "4155550123");
        dialog().findViewById(R.id.btnDone).performClick();
        waitFor(() -> dialog().findViewById(R.id.msg) != null
                && dialogText(R.id.msg).equals(string(R.string.error_saving_caregiver)));
        dialog().findViewById(R.id.okBtn).performClick();
        intro.onBackPressed();
        waitFor(() -> tab(intro) != null && tab(intro).findViewById(R.id.errorText).isShown());
        assertEquals(View.GONE, tab(intro).findViewById(R.id.mainLayout).getVisibility());
        assertEquals(string(R.string.caregives_failure_msg), dialogText(R.id.msg));
        assertEquals(string(R.string.skip_this_step), dialogText(R.id.okBtn));
        dialog().findViewById(R.id.okBtn).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(101, shadowOf(intro).getResultCode());
    }
}
