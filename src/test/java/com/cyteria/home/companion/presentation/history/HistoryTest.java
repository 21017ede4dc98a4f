/*
 * Robolectric tests of the history tab and the event feedback screen, run against a test backend
 * seeded with events for the paired devices. start brings up the backend, user, devices and
 * MainActivity, then waits until the main list shows one row per pincode; openHistoryTab selects
 * the tab and waits for its progress bar to go. tab finds HistoryFragment among MainFragment's
 * child fragments. shownList flattens the list into H: and R: strings so one assertion compares it
 * whole, and row finds an event by its duration text. Tests that stop server do it after start, so
 * only later requests fail.
 */
package com.cyteria.home.companion.presentation.history;

import static com.cyteria.home.companion.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private BackendServer server;
    private MainActivity activity;

    /** Signs up, pairs the devices, starts the app and waits for the devices' statuses. */
    private void start(String... pincodes) throws Exception {
        // Kept so tests can read stored feedback or stop the server.
        server = TestBackend.start();
        TestBackend.signUp("Dana");
        for (String pincode : pincodes) {
            TestBackend.pair(pincode);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // R.id.list is the main screen's device list; its row count matching the pincodes means
        // every paired device is shown.
        settle(() -> activity.findViewById(R.id.list) != null && ((ViewGroup) activity.findViewById(R.id.list)).getChildCount() == pincodes.length);
    }

    /** The history tab's view, null while it has none. */
    private View tab() {
        // MainFragment is added with its canonical class name as tag, and the history page is one
        // of its child fragments.
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getCanonicalName());
        for (Fragment page : main.getChildFragmentManager().getFragments()) {
            if (page instanceof HistoryFragment) {
                return page.getView();
            }
        }
        return null;
    }

    private void openHistoryTab() {
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_history);
        // The progress bar going away marks the load as finished, whether it ended in rows, the
        // empty text or the error text.
        settle(() -> tab() != null && tab().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The history list as text: "H:" day headers and "R:" rows (device|status|feedback|duration). */
    private List<String> shownList() {
        List<String> shown = new ArrayList<>();
        ViewGroup list = tab().findViewById(R.id.historyList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Plain TextView children are day headers; any other child is an event row, read
            // through its four fields.
            shown.add(child instanceof TextView ? "H:" + ((TextView) child).getText()
                    : "R:" + text(child, R.id.deviceName) + "|" + text(child, R.id.status) + "|" + text(child, R.id.feedback) + "|" + text(child, R.id.duration));
        }
        return shown;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(String duration) {
        ViewGroup list = tab().findViewById(R.id.historyList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Headers are skipped, so a duration only ever matches an event row.
            if (!(child instanceof TextView) && text(child, R.id.duration).equals(duration)) {
                return child;
            }
        }
        // The message carries the whole list, to show which rows were there.
        throw new AssertionError("no row " + duration + " in " + shownList());
    }

    @Test
    public void historyTabShowsTheDevicesEventsByDayNewestFirst() throws Exception {
        start("AB12CD34", "NP34QR56");
        openHistoryTab();

        assertEquals("History", activity.getSupportActionBar().getTitle());
        // Seeded events of the two devices, newest first (minutes ago, row).
        long now = System.currentTimeMillis();
        // Seeded event ages in minutes, matched by index to rows.
        long[] minutesAgo = {10, 45, 1500, 4400};
        String[] rows = {"R:Bathroom|missed|No feedback yet|00:00", "R:Living room|answered|No feedback yet|01:35",
                "R:Living room|missed|No feedback yet|00:00", "R:Living room|answered|Got up alone|00:42"};
        List<String> expected = new ArrayList<>();
        // Day headers use the full weekday name followed by dd/MM/yyyy, in the default locale.
        SimpleDateFormat day = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());
        for (int i = 0; i < rows.length; i++) {
            String header = "H:" + day.format(new Date(now - minutesAgo[i] * 60_000L));
            // Events on the same day share one header. 10 and 45 minutes ago share one unless
            // midnight falls between them, while 1500 minutes (25 hours) ago is always an earlier
            // day, so a new header comes before its row.
            if (!expected.contains(header)) {
                expected.add(header);
            }
            expected.add(rows[i]);
        }
        assertEquals(expected, shownList());
        // Row times use a 12-hour clock with AM or PM.
        assertTrue(text(row("01:35"), R.id.time).matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void givingAReasonSavesItAndTheTabShowsIt() throws Exception {
        start("AB12CD34");
        openHistoryTab();
        row("01:35").performClick();
        // Tapping the 01:35 row opens that event's details, whose title gives the event's age of
        // 45 minutes.
        settle(() -> activity.findViewById(R.id.tvCallLogEntryStatus) != null);

        assertEquals("45 minutes ago", activity.getSupportActionBar().getTitle());
        assertEquals("answered", text(activity.getWindow().getDecorView(), R.id.tvCallLogEntryStatus));
        assertEquals("No feedback yet", text(activity.getWindow().getDecorView(), R.id.tvCallLogEntryUserFeedback));
        assertEquals("01:35", text(activity.getWindow().getDecorView(), R.id.tvCallLogEntryCallDuration));
        // Choosing the toilet reason and then OK sends it, and the backend stores it against
        // ch-0001's event ev-0001-1.
        activity.findViewById(R.id.btnToilet).performClick();
        activity.findViewById(R.id.ok_btn).performClick();
        settle(() -> activity.findViewById(R.id.report_sent_view).getVisibility() == View.VISIBLE);
        assertEquals("Went to the toilet", server.feedbackOf("ch-0001", "ev-0001-1"));

        // Back by itself after 3 s, and the list is loaded again.
        settle(() -> activity.findViewById(R.id.report_sent_view) == null && tab().findViewById(R.id.progressBar).getVisibility() == View.GONE
                && text(row("01:35"), R.id.feedback).equals("Went to the toilet"));
        assertEquals("History", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aReasonThatFailsToSaveShowsTheErrorAndStays() throws Exception {
        start("AB12CD34");
        openHistoryTab();
        row("01:35").performClick();
        // Waits until the report screen has loaded, so stopping the server only breaks the send.
        settle(() -> activity.findViewById(R.id.report_view) != null && ((View) activity.findViewById(R.id.report_view).getParent())
                .findViewById(R.id.progressBar).getVisibility() == View.GONE);
        server.stop();
        activity.findViewById(R.id.btnToilet).performClick();
        activity.findViewById(R.id.ok_btn).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.error), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
        // On failure the sent view stays hidden and OK is enabled again, so the reason can be sent
        // once more.
        assertEquals(View.GONE, activity.findViewById(R.id.report_sent_view).getVisibility());
        assertTrue(activity.findViewById(R.id.ok_btn).isEnabled());
    }

    @Test
    public void otherSendsTheTypedReason() throws Exception {
        start("AB12CD34");
        openHistoryTab();
        // The 00:42 row is event ev-0001-3.
        row("00:42").performClick();
        settle(() -> activity.findViewById(R.id.btnPet) != null);
        activity.findViewById(R.id.btnPet).performClick();
        // Pet is picked, then Other; Other shows the text field, and the typed text is what the
        // backend stores.
        activity.findViewById(R.id.btnOther).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otherText).getVisibility());
        ((EditText) activity.findViewById(R.id.otherText)).setText("The cat jumped");
        activity.findViewById(R.id.ok_btn).performClick();
        settle(() -> "The cat jumped".equals(server.feedbackOf("ch-0001", "ev-0001-3")));
    }

    @Test
    public void aDeviceWithoutEventsShowsAnEmptyHistory() throws Exception {
        start("EF56GH78");
        openHistoryTab();
        // The EF56GH78 device has no seeded events, so the empty text shows and the error text
        // does not.
        assertEquals(View.VISIBLE, tab().findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.GONE, tab().findViewById(R.id.errorText).getVisibility());
        assertEquals(0, ((ViewGroup) tab().findViewById(R.id.historyList)).getChildCount());
    }

    @Test
    public void aFailedLoadShowsTheError() throws Exception {
        start("AB12CD34");
        // Stopped after start, so sign-up and the device list succeed and only the history load
        // fails.
        server.stop();
        openHistoryTab();
        assertEquals(View.VISIBLE, tab().findViewById(R.id.errorText).getVisibility());
        assertEquals(View.GONE, tab().findViewById(R.id.emptyText).getVisibility());
        assertEquals(0, ((ViewGroup) tab().findViewById(R.id.historyList)).getChildCount());
    }
}
