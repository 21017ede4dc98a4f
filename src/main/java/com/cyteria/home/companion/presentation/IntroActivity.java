/*
 * Hosts the intro flow in one content frame: EULA, welcome pages, sign-up or login, pairing, room
 * naming and caregivers. It picks the first screen from the EXTRA_OPEN_SCREEN intent extra and the
 * stored settings. Screens go through replaceFragmentContent, whose overrides log each screen to
 * the tracker and set the action bar title and up arrow. Back navigation restores the title from
 * the new top entry's breadcrumb. The settings and tracker come from an IntroViewModel built with
 * the application's main presenter as factory. The activity finishes with result 103 when back
 * leaves the last screen, and 101 when a presenter reports the flow finished.
 */
package com.cyteria.home.companion.presentation;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordFragment;
import com.cyteria.home.companion.presentation.auth.login.LoginFragment;
import com.cyteria.home.companion.presentation.auth.signup.SignUpFragment;
import com.cyteria.home.companion.presentation.device.AddCaregiverFragment;
import com.cyteria.home.companion.presentation.device.CaregiversFragment;
import com.cyteria.home.companion.presentation.device.DeviceNameFragment;
import com.cyteria.home.companion.presentation.introloading.IntroLoadingFragment;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFailedFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFragment;
import com.cyteria.home.companion.presentation.support.SupportFragment;
import com.cyteria.home.companion.presentation.welcome.IntroLearnMoreFragment;
import com.cyteria.home.companion.presentation.welcome.SignInSignUpFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeStep2Fragment;

public class IntroActivity extends BaseActivity implements AddCaregiverCallback, DeviceNameFragment.DeviceNameHost, PresenterCallbacks {

    /**
     * Set in onCreate and read by the routing, by screen logging and by the first-screen choice.
     */
    private IntroViewModel viewModel;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_intro;
    }

    @Override
    protected int getContentFrameId() {
        return R.id.contentIntro;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar acts as the action bar and starts hidden with an empty title.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().hide();
            // A recreated activity keeps the screens it restored (below), and its bar as it was.
            if (savedInstanceState != null && savedInstanceState.getBoolean("ACTION_BAR_SHOWN")) {
                getSupportActionBar().setTitle(savedInstanceState.getCharSequence("ACTION_BAR_TITLE"));
                // The up arrow appears only when more than one screen is stacked.
                getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 1);
                getSupportActionBar().show();
            }
        }

        // The main presenter serves as the ViewModelProvider factory, so it must be able to create
        // IntroViewModel. The model survives configuration changes.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication)getApplication()).getMainPresenter()).get(IntroViewModel.class);
        Bundle extras = getIntent().getExtras();
        // EXTRA_OPEN_SCREEN 0 starts the normal intro route and 1 opens pairing. Any other value,
        // or no extras, leaves the content frame empty. A recreated activity routes nothing.
        if (savedInstanceState == null && extras != null && extras.containsKey("EXTRA_OPEN_SCREEN")) {
            if (extras.getInt("EXTRA_OPEN_SCREEN") == 0) {
                // Routing order: an unaccepted EULA comes first. After acceptance, a stored user
                // device leads to sign-up or login, and no device leads to the welcome screen.
                boolean eulaAccepted = viewModel.getSession().isEulaAccepted();
                if (eulaAccepted) {
                    if (viewModel.getSession().hasUserDevice()) {
                        routeToStartScreen();
                    } else {
                        showWelcome();
                    }
                } else {
                    showEula();
                }
            } else if (extras.getInt("EXTRA_OPEN_SCREEN") == 1) {
                showPairing();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can bring back the bar's visibility and title after recreation.
        outState.putBoolean("ACTION_BAR_SHOWN", getSupportActionBar().isShowing());
        outState.putCharSequence("ACTION_BAR_TITLE", getSupportActionBar().getTitle());
    }

    private void routeToStartScreen() {
        // The first setup goes to sign-up, and any later start goes to login.
        if (viewModel.getSession().isFirstSetup()) {
            showSignUp();
        } else {
            showLogin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With one screen or none left, back ends the activity with result 103 instead of emptying
        // the frame.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            setResult(103);
            finish();
        } else {
            super.onBackPressed();
            // The count was at least two before the pop, so an entry is left to read. The title is
            // copied only when the short title is non-null, which holds for the "" these screens
            // pass.
            FragmentManager fm = getSupportFragmentManager();
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (entry.getBreadCrumbShortTitle() != null)
                getSupportActionBar().setTitle(entry.getBreadCrumbTitle());

            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 1);
        }
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // The count is read before the new entry exists, so going from one stacked screen to the
        // next shows the arrow. The call then reaches the logging override below through the base
        // class.
        getSupportActionBar().setTitle(breadCrumbTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        return super.replaceFragmentContent(clazz, singleInstance, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, Fragment targetFragment, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        // Every replace variant ends here, so each screen is logged by its simple class name, even
        // when a single instance adds nothing.
        viewModel.getTracker().logScreen(this, clazz.getSimpleName());
        return super.replaceFragmentContent(clazz, targetFragment, singleInstance, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    @Override
    public <T extends BaseFragment> T addFragmentContent(Class<T> clazz, BaseFragment targetFragment, boolean singleInstance, Bundle args, String breadCrumbTitle, String breadCrumbShortTitle) {
        viewModel.getTracker().logScreen(this, clazz.getSimpleName());
        return super.addFragmentContent(clazz, targetFragment, singleInstance, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    public void showEula() {
        // The EULA gets no back stack entry and an empty title.
        replaceFragmentContent(EulaFragment.class, true, false, null, "", "");
    }

    @Override
    public void onResult(int statusCode, UserSession user) {
        Bundle args = new Bundle();
        args.putInt("STATUS_CODE_ARG", statusCode);
        args.putSerializable("extra_user", user);
        // Opens the pairing failure screen with the status code and user in its args, titled as
        // pairing.
        replaceFragmentContent(PairingFailedFragment.class, true, true, args, getString(R.string.pairing_toolbar_title), "");
    }

    @Override
    public void onDevice(Room room, UserSession user) {
        showDeviceName(room, user);
    }

    /**
     * Passes the user under EXTRA_USER, not the extra_user key the other screens use, and adds no
     * back stack entry.
     */
    public void showIntroLoading(UserSession user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_USER", user);
        replaceFragmentContent(IntroLoadingFragment.class,true, false, bundle, "", "");
    }

    @Override
    public void onUserAndDeviceReady(UserSession user, Room device) {
        showCaregivers(device, user);
    }

    @Override
    public void onUser(UserSession user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_user", user);
        replaceFragmentContent(SupportFragment.class,true, true, bundle, getString(R.string.bottom_bar_support), "");
    }

    public void showWelcome() {
        replaceFragmentContent(WelcomeFragment.class, true, true, null, "", "");
    }

    public void showWelcomeStep2() {
        replaceFragmentContent(WelcomeStep2Fragment.class, true, true, null, "", "");
    }

    public void showSignInSignUp() {
        replaceFragmentContent(SignInSignUpFragment.class, true, true, null, "", "");
    }

    public void showLearnMore() {
        replaceFragmentContent(IntroLearnMoreFragment.class, true, true, null, "", "");
    }

    public void showLogin() {
        // Login becomes the only entry, so the up arrow is hidden and back from it finishes the
        // activity.
        clearBackStack();
        replaceFragmentContent(LoginFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void showSignUp() {
        replaceFragmentContent(SignUpFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void showForgotPassword() {
        replaceFragmentContent(ForgotPasswordFragment.class, true, true, null, getString(R.string.cyteria_home_toolbar_title), "");
    }

    public void showPairing() {
        clearBackStack();
        replaceFragmentContent(PairingFragment.class, true, true, null, getString(R.string.pairing_toolbar_title), "");
        // The bar is shown explicitly here; most other screens leave its visibility as it was.
        getSupportActionBar().show();
    }

    public void showDeviceName(Room device, UserSession user) {
        // Clears the stack so room naming starts a new flow, and marks the args as coming from
        // both pairing and the intro.
        clearBackStack();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", device);
        bundle.putSerializable("extra_user", user);
        bundle.putBoolean("EXTRA_FROM_PAIRING", true);
        bundle.putBoolean("EXTRA_FROM_INTRO", true);
        replaceFragmentContent(DeviceNameFragment.class, true, true, bundle, getString(R.string.room_name), "");
        getSupportActionBar().show();
    }

    public void showCaregivers(Room device, UserSession user) {
        clearBackStack();
        final Bundle args = new Bundle();
        args.putSerializable("EXTRA_DEVICE", device);
        args.putSerializable("extra_user", user);
        // These two keys hold this activity's toString() text as their value, not a boolean.
        args.putSerializable("EXTRA_FROM_INTRO", toString());
        args.putSerializable("EXTRA_OPEN_ADD_CAREGIVERS", toString());
        replaceFragmentContent(CaregiversFragment.class, true, true, args, getString(R.string.caregivers), "");
    }

    @Override
    public void showAddCaregiver(Room device, UserSession user, Contact caregiver, int priority, boolean requestedFormCaregivers) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_DEVICE", device);
        bundle.putSerializable("extra_user", user);
        bundle.putSerializable("EXTRA_PRIORITY", priority);
        String title = getString(R.string.add_caregiver);
        if (caregiver != null) {
            bundle.putSerializable("EXTRA_CAREGIVER", caregiver);
            title = getString(R.string.update_caregiver);
        }

        // The first-caregiver flag is stored only when true, and is otherwise absent from the
        // args.
        if (requestedFormCaregivers) {
            bundle.putBoolean("EXTRA_FIRST_CAREGIVER_FLOW", true);
        }
        replaceFragmentContent(AddCaregiverFragment.class, true, true, bundle, title, "");
    }

    public void finishWithResult() {
        // Result 101 marks a completed intro, unlike the 103 set when back leaves the last screen.
        setResult(101);
        finish();
    }

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively to the bottom entry's name removes that entry and everything
            // above it at once, so the next replace starts from an empty stack.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onFinished() {
        finishWithResult();
    }

    @Override
    public void onRefresh() {
        // A refresh returns to login with a cleared stack.
        showLogin();
    }
}
