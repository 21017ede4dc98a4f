/*
 * Robolectric tests of the main screen's navigation: the bottom bar, the ViewPager pages, the
 * action bar titles and the CoordinatorLayout behavior set on the fragment container, plus the
 * more tab's rows. The @Before signs up, pairs one device and starts MainActivity, then waits for
 * the device list and the bottom bar. tapTab clicks a bar item view by index, while
 * containerBehavior, title and top read back state for the assertions.
 */
package com.cyteria.home.companion.presentation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsFragment;
import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMain;
import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMainGone;
import com.cyteria.home.companion.presentation.device.MyDevicesFragment;
import com.cyteria.home.companion.presentation.house.MyHomeFragment;
import com.cyteria.home.companion.presentation.legal.LegalFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private MainActivity activity;

    @Before
    public void startSignedInWithDevice() throws Exception {
        // Backend, user and pairing come first, so the activity starts signed in with a device.
        TestBackend.start();
        TestBackend.signUp("Dana");
        TestBackend.pair("AB12CD34");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> activity.findViewById(R.id.list) != null && activity.findViewById(R.id.bottomBar) != null);
    }

    private void tapTab(int index) {
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(index).performClick();
        // The condition is already true, so the call is there for what waitFor does before it
        // checks: letting the tap's queued work run.
        TestBackend.waitFor(() -> true);
    }

    private CoordinatorLayout.Behavior containerBehavior() {
        View container = activity.findViewById(R.id.mainFragmentContainer);
        return ((CoordinatorLayout.LayoutParams) container.getLayoutParams()).getBehavior();
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private Object top() {
        // The fragment in the content container, which changes as screens are opened from the more
        // tab.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentMain);
    }

    @Test
    public void bottomBarAndPagesStayInStepWithTitlesAndSnackbarBehaviors() {
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        // The monitoring page starts with the Gone behavior and an empty title.
        TestBackend.waitFor(() -> containerBehavior() != null);
        assertTrue(containerBehavior() instanceof CustomSnackBarBehaviorMainGone);
        assertEquals("", title());

        int[] titles = {R.string.bottom_bar_caregivers, R.string.bottom_bar_history, R.string.bottom_bar_support, R.string.bottom_bar_more};
        // Tabs 1 to 4 map to titles[i - 1]. Each must move the pager to the same index and use
        // exactly the CustomSnackBarBehaviorMain class.
        for (int i = 1; i <= 4; i++) {
            tapTab(i);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(activity.getString(titles[i - 1]), title());
            assertEquals(CustomSnackBarBehaviorMain.class, containerBehavior().getClass());
        }

        // A swipe moves the bottom bar along.
        pager.setCurrentItem(0);
        TestBackend.waitFor(() -> true);
        assertEquals(R.id.bottom_bar_monitoring, bar.getSelectedItemId());
        assertTrue(containerBehavior() instanceof CustomSnackBarBehaviorMainGone);
        assertEquals("", title());
    }

    @Test
    public void moreTabShowsVersionAndOpensMyDevicesAccountLegalAndMyHome() {
        tapTab(4);
        TextView version = activity.findViewById(R.id.versionNumber);
        // The version row shows 1.0.
        assertEquals("1.0", version.getText().toString());

        // rows and screens run in step, so each row must open the screen at the same index.
        int[] rows = {R.id.layoutMyDevices, R.id.layoutAccountDetails, R.id.layoutLegal, R.id.layoutMyHome};
        Class<?>[] screens = {MyDevicesFragment.class, AccountDetailsFragment.class, LegalFragment.class, MyHomeFragment.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            TestBackend.waitFor(() -> true);
            assertEquals(screens[i], top().getClass());
            // Legal also loads the EULA asset and shows the legal title.
            if (screens[i] == LegalFragment.class) {
                WebView eula = activity.findViewById(R.id.eulaWebView);
                assertEquals("file:///android_asset/eula.html", shadowOf(eula).getLastLoadedUrl());
                assertEquals(activity.getString(R.string.legal), title());
            }
            // Back must return to MainFragment on the more tab, so the next row can be clicked
            // from there.
            activity.onBackPressed();
            TestBackend.waitFor(() -> true);
            assertEquals(MainFragment.class, top().getClass());
            assertEquals(activity.getString(R.string.bottom_bar_more), title());
        }
    }
}
