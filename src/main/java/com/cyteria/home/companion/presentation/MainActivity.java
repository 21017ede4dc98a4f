/*
 * Routes the signed-in user between IntroActivity and the main screen, and hosts every screen
 * pushed above that main screen. onCreate builds the shared CompanionViewModel and checks Play
 * Services, then start() shows a splash and observes the current user and the device list.
 * onUserChanged opens the intro at screen 0 when signed out, or shows MainFragment for a user.
 * onDevices hands each list result to the view model, shows a retry dialog on error and opens the
 * intro at screen 1 on an empty list. The introOpen flag keeps one IntroActivity at a time, and
 * every open method pushes through replaceFragmentContent, which sets the action bar and logs the
 * screen.
 */
package com.cyteria.home.companion.presentation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsFragment;
import com.cyteria.home.companion.presentation.account.accountedit.EditEmailFragment;
import com.cyteria.home.companion.presentation.account.accountedit.EditFullNameFragment;
import com.cyteria.home.companion.presentation.account.accountedit.EditPasswordFragment;
import com.cyteria.home.companion.presentation.auth.EmailUnverifiedDialog;
import com.cyteria.home.companion.presentation.auth.EmailVerificationSentDialog;
import com.cyteria.home.companion.presentation.device.AddCaregiverFragment;
import com.cyteria.home.companion.presentation.device.DeviceNameFragment;
import com.cyteria.home.companion.presentation.device.MyDevicesFragment;
import com.cyteria.home.companion.presentation.dialog.LaunchErrorDialog;
import com.cyteria.home.companion.presentation.history.FallHistoryDetailsFragment;
import com.cyteria.home.companion.presentation.house.MyHomeFragment;
import com.cyteria.home.companion.presentation.legal.LegalFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFailedFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFragment;
import com.cyteria.home.companion.presentation.support.SupportFragment;
import com.cyteria.home.companion.presentation.welcome.AudioPermissionDialog;
import com.cyteria.home.companion.presentation.welcome.WelcomeViewModel;

/**
 * Launcher and host of the signed-in screens. It follows the signed-in user: without one it runs
 * IntroActivity for result, with one it shows MainFragment's tabs and feeds them the device list.
 */
public class MainActivity extends BaseActivity implements AddCaregiverCallback, DeviceNameFragment.DeviceNameHost, PresenterCallbacks {

    /**
     * Request code for IntroActivity; onActivityResult matches it to clear introOpen and act on
     * the intro's result code.
     */
    private static final int REQUEST_INTRO = 1;

    /**
     * Assigned in onCreate before anything observes or refreshes, and shared with the tabs through
     * the activity's ViewModel store.
     */
    private CompanionViewModel viewModel;
    /**
     * Non-null only from start() until the first user value arrives; onUserChanged dismisses it
     * once and nulls it, so later user changes skip it.
     */
    private SplashScreenDialog splashScreenDialog;
    /**
     * Null whenever no permission dialog is showing, because the dismiss listener resets it;
     * showMain checks it so repeated user values never stack a second dialog.
     */
    private AudioPermissionDialog audioPermissionDialog;
    /**
     * Kept while shown so a repeated error reuses the same dialog; a successful list result
     * dismisses it and clears the field.
     */
    private LaunchErrorDialog launchErrorDialog;
    private EmailUnverifiedDialog emailUnverifiedDialog;
    private EmailVerificationSentDialog emailSentDialog;
    /**
     * Checked in onCreate and again in onActivityResult when request 9000 returns.
     */
    private GooglePlayServicesHelper playServicesHelper = new GooglePlayServicesHelper();
    /**
     * True while IntroActivity runs for result, so one user or device change does not start it
     * twice.
     */
    private boolean introOpen;
    /**
     * The verify-email reminder counts app starts, so it is checked once per activity.
     */
    private boolean verifyChecked;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getContentFrameId() {
        return R.id.contentMain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Starts empty; each screen sets its own title through replaceFragmentContent or the
        // setActionBar methods.
        getSupportActionBar().setTitle("");

        // The tabs take this instance from the activity's store without a factory, so it must be
        // created here first.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getApplication()).getDashboardPresenter()).get(CompanionViewModel.class);

        // Only a passed check runs start(); otherwise resolveError shows a dialog whose callback
        // finishes the activity, and the check is repeated when request 9000 returns.
        if (playServicesHelper.checkPlayServices(this)) {
            start();
        } else {
            playServicesHelper.resolveError(this, R.string.play_services_title, R.string.play_services_update_msg,
                    R.string.play_services_error_msg, () -> finish());
        }
    }

    /**
     * Observers are registered here rather than in onCreate, so nothing reacts to users or devices
     * until Play Services passed; both are tied to this activity's lifecycle.
     */
    private void start() {
        // The user LiveData has no value until the sign-in state is known.
        splashScreenDialog = new SplashScreenDialog();
        splashScreenDialog.show(getSupportFragmentManager(), SplashScreenDialog.class.getSimpleName());
        viewModel.getCurrentUser().observe(this, user -> onUserChanged(user));
        viewModel.getDevicesLive().observe(this, result -> onDevices(result));
    }

    private void onUserChanged(UserSession user) {
        if (splashScreenDialog != null) {
            splashScreenDialog.dismissAllowingStateLoss();
            splashScreenDialog = null;
        }
        // Called for every user value, so the intro can be asked for repeatedly; openIntro drops
        // the calls made while it is already open.
        if (user == null) {
            // Signed out: the next user starts from a fresh main screen.
            clearBackStack();
            openIntro(0);
        } else {
            // The view model gets the user before the main screen is built, so the tabs read the
            // same session that showMain passes as extra_user.
            viewModel.setUser(user);
            showMain(user);
        }
    }

    /**
     * Every non-null result, errors included, goes to the view model first, together with whether
     * the activity is active, so the tabs stay in step with what is handled here.
     */
    private void onDevices(Result<RoomList> result) {
        // A null value means the cached list was dropped; a new one follows.
        if (result == null) {
            return;
        }
        viewModel.submitResult(result, isActive());
        // An error shows the retry dialog and skips the checks below, so a failed load never sends
        // the user to the intro's screen 1.
        if (result.getError() != null) {
            showLaunchError();
            return;
        }
        if (launchErrorDialog != null) {
            launchErrorDialog.dismiss();
            launchErrorDialog = null;
        }
        // A null or empty list opens the intro at screen 1; a non-empty list marks in the welcome
        // repository that the user has a device.
        if (result.getValue() == null || result.getValue().isEmpty()) {
            openIntro(1);
        } else {
            ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getApplication()).getWelcomePresenter())
                    .get(WelcomeViewModel.class).getRepository().setUserHasDevice();
        }
    }

    /**
     * introOpen is cleared only in onActivityResult for REQUEST_INTRO, so a sign-out followed by
     * an empty list starts IntroActivity once, not twice.
     */
    private void openIntro(int screen) {
        if (!introOpen) {
            introOpen = true;
            startActivityForResult(new Intent(this, IntroActivity.class).putExtra("EXTRA_OPEN_SCREEN", screen), REQUEST_INTRO);
        }
    }

    /**
     * The first error creates the dialog, whose retry reloads through viewModel.refresh(); a later
     * error, such as a failed retry, only hides the progress on the dialog already shown.
     */
    private void showLaunchError() {
        if (launchErrorDialog == null) {
            launchErrorDialog = new LaunchErrorDialog(this);
            launchErrorDialog.setRetryListener(() -> viewModel.refresh());
            launchErrorDialog.show();
        } else {
            launchErrorDialog.hideProgress();
        }
    }

    private void showMain(UserSession user) {
        Bundle args = new Bundle();
        args.putSerializable("extra_user", user);
        MainFragment mainFragment = findMainFragment();
        // An existing MainFragment gets the new args instead of being replaced, so its tabs keep
        // their state across user changes.
        if (mainFragment != null) {
            mainFragment.setArgs(args);
        } else {
            if (getIntent().hasExtra("EXTRA_DEVICE_STATUS_ITEM")) {
                // On a new main screen the statuses are not known yet: the devices tab acts on the
                // flag once they arrive.
                getIntent().removeExtra("EXTRA_DEVICE_STATUS_ITEM");
                args.putBoolean("OPEN_NOT_MONITORING_SCREEN", true);
            }
            // Pushed with an empty title as back stack entry 0, which popToMain and clearBackStack
            // treat as the main screen.
            mainFragment = replaceFragmentContent(MainFragment.class, true, true, args, "", "");
        }
        // The extra is still present here only when MainFragment already existed, because the
        // other branch removed it.
        if (mainFragment != null && getIntent().hasExtra("EXTRA_DEVICE_STATUS_ITEM")) {
            // A tapped device-status notification opens the device that is not monitoring.
            getIntent().removeExtra("EXTRA_DEVICE_STATUS_ITEM");
            mainFragment.showMonitoringTab(true);
        }
        // The permission is checked on every showMain; the null check keeps a dialog that is
        // already showing from being stacked.
        if (audioPermissionDialog == null && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            // Calls from the devices need the microphone; the dialog stays until it is granted.
            audioPermissionDialog = new AudioPermissionDialog();
            audioPermissionDialog.setOnDismissListener(dialog -> audioPermissionDialog = null);
            audioPermissionDialog.show(getSupportFragmentManager(), AudioPermissionDialog.class.getSimpleName());
        }
        // Runs last, after the main screen and the permission dialog are in place.
        checkEmailVerified(user);
    }

    /**
     * The reminder is due when the count of app starts reaches the remote threshold; signing in
     * sets the count to it, so the first start after that shows it to an unverified user.
     */
    private void checkEmailVerified(UserSession user) {
        if (verifyChecked || user.isEmailVerified()) {
            return;
        }
        // Set before the readiness check, so even the not-ready branch uses up this activity's one
        // check.
        verifyChecked = true;
        if (!viewModel.isReady()) {
            viewModel.selectTab(viewModel.getSelectedIndex() + 1);
            return;
        }
        viewModel.selectTab(0);
        emailUnverifiedDialog = new EmailUnverifiedDialog(this);
        emailUnverifiedDialog.setListener(new EmailUnverifiedDialog.EmailUnverifiedListener() {
            @Override
            public void onLater() {
                emailUnverifiedDialog.dismiss();
            }

            @Override
            public void onSend() {
                viewModel.getStateLive().observe(MainActivity.this, result -> onVerificationSent(result));
            }
        });
        emailUnverifiedDialog.show();
    }

    private void onVerificationSent(AuthResult2 result) {
        // Ignores empty values and any value that arrives after the dialog has closed, for example
        // after onLater.
        if (result == null || !emailUnverifiedDialog.isShowing()) {
            return;
        }
        // On success the unverified dialog is replaced by one naming the account's email; other
        // errors re-enable the buttons so the user can send again.
        if (result.getError() == null) {
            emailUnverifiedDialog.dismiss();
            emailSentDialog = new EmailVerificationSentDialog(this);
            emailSentDialog.setMessage(getString(R.string.msg_account_verification, result.getAccount().getEmail()));
            emailSentDialog.setListener(() -> emailSentDialog.dismiss());
            emailSentDialog.show();
        } else if (result.getError() instanceof SessionRepository.NotLoggedInException) {
            // Verified in the meantime: nothing to send.
            emailUnverifiedDialog.dismiss();
        } else {
            emailUnverifiedDialog.enableButtons();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INTRO) {
            // Cleared for every intro result code, so a later user or device change can open the
            // intro again.
            introOpen = false;
            if (resultCode == 103) {
                // The user backed out of the intro.
                finish();
            } else if (resultCode == 101) {
                // Devices may have been paired and caregivers added in the intro: the main screen
                // is built anew, so its pages read their data again, and the list is loaded again.
                UserSession user = viewModel.getCurrentUser().getValue();
                // The user may have signed out meanwhile; then only the list is refreshed, and a
                // sign-out reaches onUserChanged.
                if (user != null) {
                    clearBackStack();
                    showMain(user);
                }
                viewModel.refresh();
            }
        } else if (requestCode == 9000) {
            // On this result the Play Services check is repeated, and start() runs only when it
            // now passes.
            if (playServicesHelper.checkPlayServices(this)) {
                start();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 66 with its first result granted closes the dialog, and its
        // dismiss listener then clears the field.
        if (requestCode == 66 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && audioPermissionDialog != null) {
            audioPermissionDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later showMain reads this intent's extras rather than those of the
        // launch intent.
        setIntent(intent);
        MainFragment mainFragment = findMainFragment();
        // With a main screen present the notification extra is used up here by popping to main and
        // opening the monitoring tab; without one it stays for showMain.
        if (mainFragment != null && intent.hasExtra("EXTRA_DEVICE_STATUS_ITEM")) {
            intent.removeExtra("EXTRA_DEVICE_STATUS_ITEM");
            popToMain();
            mainFragment.showMonitoringTab(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status polling runs only while this activity is in front.
        viewModel.setLoading(true);
    }

    @Override
    protected void onPause() {
        // Polling stops before the base pause runs, matching onResume, which starts it after the
        // base resume.
        viewModel.setLoading(false);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same path as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The top screen handles back first, e.g. the devices tab closes an open device.
        Fragment top = fetchTopFragment();
        if (top instanceof BaseFragment && ((BaseFragment) top).onBackPressed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // When the main screen is the only entry, back finishes the activity instead of popping
        // it.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
            // After the pop, the new top entry's bread crumb title is restored, and the up arrow
            // shows only while a screen sits above the main screen.
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            if (entry.getBreadCrumbShortTitle() != null)
                getSupportActionBar().setTitle(entry.getBreadCrumbTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 1);
            // The screen brought back to the front is told so it can react to being shown again.
            Fragment front = fetchTopFragment();
            if (front instanceof BaseFragment) {
                ((BaseFragment) front).onBackToFront();
            }
        }
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // Runs before the base call, so the count does not include the screen being shown: the
        // main screen gets no up arrow, the screens above it do.
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setTitle(breadCrumbTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        return super.replaceFragmentContent(clazz, singleInstance, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, Fragment targetFragment, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // Overload used when a target fragment is given, as in openDeviceName; each call logs the
        // screen's simple class name with the tracker.
        viewModel.getTracker().logScreen(this, clazz.getSimpleName());
        return super.replaceFragmentContent(clazz, targetFragment, singleInstance, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setTitle(title);
    }

    public void setActionBarTitleRes(int titleRes) {
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setTitle(titleRes);
    }

    public void setActionBarIconAndTitleRes(int titleRes, int iconRes) {
        getSupportActionBar().setIcon(iconRes);
        // A zero resource id gives an empty title instead of a string lookup.
        getSupportActionBar().setTitle(titleRes == 0 ? "" : getString(titleRes));
    }

    /**
     * Back to the main screen's support tab, closing every screen above it.
     */
    public void resetMainFragment() {
        popToMain();
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            mainFragment.showSupportTab();
        }
    }

    public void openMyDevices(UserSession user) {
        // Like the other open methods, this passes the user as extra_user, pushes one instance on
        // the back stack and uses the string as the action bar title.
        replaceFragmentContent(MyDevicesFragment.class, true, true, userArgs(user), getString(R.string.my_devices), "");
    }

    public void openAccountDetails(UserSession user) {
        replaceFragmentContent(AccountDetailsFragment.class, true, true, userArgs(user), getString(R.string.account_details), "");
    }

    public void openLegal() {
        replaceFragmentContent(LegalFragment.class, true, true, null, getString(R.string.legal), "");
    }

    public void openMyHome(UserSession user) {
        replaceFragmentContent(MyHomeFragment.class, true, true, userArgs(user), getString(R.string.my_home), "");
    }

    public void openPairing() {
        Bundle args = new Bundle();
        // Opened from the main screen, the user stays signed in and pairing hides its logout.
        args.putBoolean("EXTRA_FROM_MAIN", true);
        replaceFragmentContent(PairingFragment.class, true, true, args, getString(R.string.pairing_toolbar_title), "");
    }

    public void openDeviceName(Fragment target, boolean fromPairing, Room device, UserSession user) {
        Bundle args = userArgs(user);
        args.putSerializable("extra_device", device);
        args.putBoolean("EXTRA_FROM_PAIRING", fromPairing);
        // The target gets the unpair result (request 100).
        replaceFragmentContent(DeviceNameFragment.class, target, true, true, args, getString(R.string.room_name), "");
    }

    public void openEditPassword(UserSession user) {
        replaceFragmentContent(EditPasswordFragment.class, true, true, userArgs(user), getString(R.string.change_password), "");
    }

    public void openEditEmail(UserSession user) {
        replaceFragmentContent(EditEmailFragment.class, true, true, userArgs(user), getString(R.string.email), "");
    }

    public void openEditName(UserSession user) {
        replaceFragmentContent(EditFullNameFragment.class, true, true, userArgs(user), getString(R.string.full_name), "");
    }

    public void openFallHistoryDetails(UserSession user, Room device, FallEvent event) {
        Bundle args = userArgs(user);
        args.putSerializable("extra_device", device);
        args.putSerializable("fall_event_key", event);
        // The details screen sets the event's time as its title.
        replaceFragmentContent(FallHistoryDetailsFragment.class, true, true, args, "", "");
    }

    @Override
    public void showAddCaregiver(Room device, UserSession user, Contact caregiver, int priority, boolean requestedFormCaregivers) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_DEVICE", device);
        bundle.putSerializable("extra_user", user);
        bundle.putSerializable("EXTRA_PRIORITY", priority);
        String title = getString(R.string.add_caregiver);
        // A given caregiver means an edit: it is passed on, and the title switches to the update
        // wording.
        if (caregiver != null) {
            bundle.putSerializable("EXTRA_CAREGIVER", caregiver);
            title = getString(R.string.update_caregiver);
        }
        // The flag is put only when true and is otherwise absent from the bundle.
        if (requestedFormCaregivers) {
            bundle.putBoolean("EXTRA_FIRST_CAREGIVER_FLOW", true);
        }
        replaceFragmentContent(AddCaregiverFragment.class, true, true, bundle, title, "");
    }

    @Override
    public void onResult(int statusCode, UserSession user) {
        Bundle args = userArgs(user);
        args.putInt("STATUS_CODE_ARG", statusCode);
        // The status code travels as STATUS_CODE_ARG to the pairing-failed screen.
        replaceFragmentContent(PairingFailedFragment.class, true, true, args, getString(R.string.pairing_toolbar_title), "");
    }

    @Override
    public void onUser(UserSession user) {
        replaceFragmentContent(SupportFragment.class, true, true, userArgs(user), getString(R.string.bottom_bar_support), "");
    }

    @Override
    public void onDevice(Room room, UserSession user) {
        // The paired device is named next; pairing itself is left behind.
        popToMain();
        Bundle args = userArgs(user);
        args.putSerializable("extra_device", room);
        args.putBoolean("EXTRA_FROM_PAIRING", true);
        // Unlike openDeviceName, no target fragment is set here.
        replaceFragmentContent(DeviceNameFragment.class, true, true, args, getString(R.string.room_name), "");
    }

    @Override
    public void onRefresh() {
        // Pairing opened from here hides its logout; a sign-out reaches onUserChanged instead.
    }

    @Override
    public void onUserAndDeviceReady(UserSession user, Room device) {
        // Both arguments are ignored; the flow ends the same way as onFinished.
        onFinished();
    }

    @Override
    public void onFinished() {
        // A device was added, so the main screen shows the new device list.
        popToMain();
        MainFragment mainFragment = findMainFragment();
        if (mainFragment != null) {
            mainFragment.onBackToFront();
        }
        // The reloaded list comes back through onDevices.
        viewModel.refresh();
    }

    private Bundle userArgs(UserSession user) {
        Bundle args = new Bundle();
        args.putSerializable("extra_user", user);
        return args;
    }

    private MainFragment findMainFragment() {
        // Looked up by the canonical class name as tag; it is null when no MainFragment is added,
        // for example before showMain first runs.
        return (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.class.getCanonicalName());
    }

    /**
     * Pops every screen above the main screen, the first back stack entry.
     */
    private void popToMain() {
        FragmentManager fm = getSupportFragmentManager();
        // With one entry only the main screen is showing, so nothing is popped; flag 0 keeps entry
        // 0 itself, so with three entries two are popped.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), 0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE removes entry 0 as well, so the main screen goes and the
            // next showMain builds a new one.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
