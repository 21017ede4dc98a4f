/*
 * Checks the support screen under Robolectric against a local test backend: the device spinner
 * with the app first and then each paired device, the diagnostic rows for the selected entry,
 * sending a ticket, and the error states when the backend is stopped. start signs up a user, pairs
 * the given pincodes and launches MainActivity, storing the backend and user in fields that later
 * assertions read. openSupportTab and loaded find the SupportFragment wherever it sits in the
 * fragment tree and wait for its diagnostics. rows and spinnerItems turn the screen into plain
 * strings, so each test compares whole lists.
 */
package com.cyteria.home.companion.presentation.support;

import static com.cyteria.home.companion.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Set by start; some tests stop the backend to force failures, and the user's uid and email
     * are compared with the sent ticket.
     */
    private BackendServer server;
    private FirebaseUser user;

    private MainActivity start(String... pincodes) throws Exception {
        server = TestBackend.start();
        user = TestBackend.signUp("Dana");
        for (String pincode : pincodes) {
            TestBackend.pair(pincode);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // && binds tighter than ||, so with no pincodes the condition holds at once; otherwise it
        // waits until the list exists and has one row per paired device.
        settle(() -> pincodes.length == 0 || activity.findViewById(R.id.list) != null
                && ((ViewGroup) activity.findViewById(R.id.list)).getChildCount() == pincodes.length);
        return activity;
    }

    /** The support tab of the main screen, with its diagnostics loaded. */
    private SupportFragment openSupportTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_support);
        // Selecting the bottom bar item only starts the switch; loaded waits until the fragment
        // and its diagnostics are present.
        return loaded(activity);
    }

    private static SupportFragment loaded(FragmentActivity activity) {
        // A one-element array lets the settle lambda keep the fragment it found.
        SupportFragment[] support = new SupportFragment[1];
        // Waits for the fragment, its view and at least one row in the diagnostics list; the error
        // row of a failed load also counts.
        settle(() -> (support[0] = find(activity.getSupportFragmentManager())) != null && support[0].getView() != null
                && ((ViewGroup) support[0].getView().findViewById(R.id.lvSupportData)).getChildCount() > 0);
        return support[0];
    }

    private static SupportFragment find(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            // Searches depth-first into each fragment's child manager, so the support screen is
            // found whether it sits directly in the intro or nested under the main screen.
            SupportFragment found = fragment instanceof SupportFragment ? (SupportFragment) fragment : find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The diagnostic rows as "label=value". */
    private static List<String> rows(SupportFragment support) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = support.getView().findViewById(R.id.lvSupportData);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            // A row without item_title is recorded as error; the failed-load test expects exactly
            // one such row.
            rows.add(title == null ? "error" : title.getText() + "=" + ((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText());
        }
        return rows;
    }

    private static List<String> spinnerItems(SupportFragment support) {
        Spinner spinner = support.getView().findViewById(R.id.devicesSpinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Texts come from getDropDownView with a null convert view, so each item is inflated
            // afresh for every position.
            items.add(((TextView) spinner.getAdapter().getDropDownView(i, null, spinner).findViewById(R.id.text1)).getText().toString());
        }
        return items;
    }

    private static void send(SupportFragment support, String text) {
        ((EditText) support.getView().findViewById(R.id.etForm)).setText(text);
        support.getView().findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void supportTabOffersTheAppThenEachDeviceAndItsDiagnostics() throws Exception {
        MainActivity activity = start("AB12CD34", "NP34QR56");
        SupportFragment support = openSupportTab(activity);

        assertEquals("Support", activity.getSupportActionBar().getTitle());
        List<String> items = spinnerItems(support);
        // The app entry comes first and its label only has to start with My app; the intro test
        // shows it goes on with the user's name.
        assertTrue(items.get(0), items.get(0).startsWith("My app"));
        assertEquals(3, items.size());
        assertTrue(items.containsAll(List.of("Living room", "Bathroom")));
        // The app entry shows five rows, with robolectric reported for brand, name and model.
        assertEquals(List.of("App Version=1.0", "Phone Brand=robolectric", "Phone Name=robolectric", "Phone Model=robolectric", "OS Version=15"), rows(support));

        Spinner spinner = support.getView().findViewById(R.id.devicesSpinner);
        spinner.setSelection(items.indexOf("Bathroom"));
        // Selecting a device switches the rows to that device, starting with its id, ch-0004 for
        // NP34QR56.
        settle(() -> rows(support).get(0).equals("Device ID=ch-0004"));
        // Six rows for a device, against five for the app.
        assertEquals(6, rows(support).size());
        spinner.setSelection(0);
        settle(() -> rows(support).get(0).equals("App Version=1.0"));
    }

    @Test
    public void aUserWhosePairingFailedSendsATicketWithTheDiagnostics() throws Exception {
        // No pincodes, so MainActivity starts the intro instead of showing a list.
        MainActivity main = start();
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent introIntent = started[0];
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        settle(() -> intro.findViewById(R.id.etPincodeDigit8) != null);
        int[] digits = {R.id.etPincodeDigit1, R.id.etPincodeDigit2, R.id.etPincodeDigit3, R.id.etPincodeDigit4,
                R.id.etPincodeDigit5, R.id.etPincodeDigit6, R.id.etPincodeDigit7, R.id.etPincodeDigit8};
        // Eight copies of z make a full-length code that does not pair, which leads to the failure
        // screen's support link.
        for (int digit : digits) {
            ((EditText) intro.findViewById(digit)).setText("z");
        }
        intro.findViewById(R.id.btnPairDevice).performClick();
        settle(() -> intro.findViewById(R.id.tvSupport) != null);
        intro.findViewById(R.id.tvSupport).performClick();
        SupportFragment support = loaded(intro);

        // Without devices, the spinner holds only the app entry, labeled with the user's name.
        assertEquals(List.of("My app (Dana)"), spinnerItems(support));
        assertEquals("App Version=1.0", rows(support).get(0));
        send(support, "Pairing fails");
        settle(() -> support.getChildFragmentManager().findFragmentByTag(MessageSentDialogFragment.class.getSimpleName()) != null);
        // The ticket is stored by the time the message-sent dialog appears under the support
        // fragment's child manager.
        assertEquals(1, server.tickets().size());
        BackendServer.Ticket ticket = server.tickets().get(0);
        assertEquals(user.getUid(), ticket.uid);
        assertEquals("Dana", ticket.name);
        assertEquals(user.getEmail(), ticket.email);
        assertEquals("CyteriaHome Companion", ticket.subject);
        // The comments open with description, name, email and uid lines and a blank line, then
        // list the app diagnostics as label : value lines; Device ID is absent because the app
        // entry was selected.
        assertTrue(ticket.comments, ticket.comments.startsWith("description: Pairing fails\nname: Dana\nemail: " + user.getEmail() + "\nuid: " + user.getUid() + "\n\n"));
        assertTrue(ticket.comments, ticket.comments.contains("App Version : 1.0\n") && ticket.comments.contains("Phone Model : robolectric\n")
                && !ticket.comments.contains("Device ID"));
        // Sending clears the form.
        assertEquals("", ((EditText) support.getView().findViewById(R.id.etForm)).getText().toString());
    }

    @Test
    public void theRoomLearningSupportButtonOpensTheSupportTab() throws Exception {
        MainActivity activity = start("JK90LM12");
        ((ViewGroup) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.view).performClick();
        // Tapping the only row, the learning Bedroom device, opens room learning, whose support
        // button is awaited before the click.
        settle(() -> activity.findViewById(R.id.supportBtn) != null);
        activity.findViewById(R.id.supportBtn).performClick();
        SupportFragment support = loaded(activity);
        // getUserVisibleHint confirms the support tab is the one shown, not merely attached; the
        // spinner then includes the device.
        settle(() -> support.getUserVisibleHint() && "Support".equals(activity.getSupportActionBar().getTitle()));
        assertTrue(spinnerItems(support).contains("Bedroom"));
    }

    @Test
    public void aFailedLoadShowsTheSupportDataErrorAndDisablesSending() throws Exception {
        MainActivity activity = start("AB12CD34");
        // Stopping the backend before the tab opens makes the diagnostics load fail.
        server.stop();
        SupportFragment support = openSupportTab(activity);
        assertEquals(List.of("error"), rows(support));
        assertFalse(support.getView().findViewById(R.id.devicesSpinner).isEnabled());
        assertFalse(support.getView().findViewById(R.id.etForm).isEnabled());
        // After the failed load the spinner, the form and the send button are all disabled.
        assertFalse(support.getView().findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void aFailedSendShowsTheErrorDialog() throws Exception {
        MainActivity activity = start("AB12CD34");
        SupportFragment support = openSupportTab(activity);
        // The backend stops after the diagnostics have loaded, so only the send fails.
        server.stop();
        send(support, "Help");
        String failed = activity.getString(R.string.failed_to_send_support);
        // Searches all dialogs for one that is showing and whose msg view holds the failure text.
        settle(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.msg) != null
                && ((TextView) dialog.findViewById(R.id.msg)).getText().toString().equals(failed)));
        assertEquals(View.VISIBLE, support.getView().findViewById(R.id.btnSend).getVisibility());
        // After the failure the send button stays visible and the typed text is kept.
        assertEquals("Help", ((EditText) support.getView().findViewById(R.id.etForm)).getText().toString());
    }
}
