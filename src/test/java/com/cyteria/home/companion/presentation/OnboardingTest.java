/*
 * Walks the onboarding flow the way a fresh install meets it. launch() builds MainActivity, takes
 * the intent it starts for result, stops MainActivity and builds IntroActivity from that intent;
 * returnToMain() later hands the intro's result code back to MainActivity. In between, click() and
 * type() act on the intro's views and screen() reads the fragment in contentIntro. Each test is a
 * chain of clicks followed by asserts on the current screen, the latest dialog, the settings and
 * the signed-in Firebase user. setUp signs out first so every test starts with no current user,
 * and turnPhone() recreates the intro to check that screens survive rotation.
 */
package com.cyteria.home.companion.presentation;

import static com.cyteria.home.companion.TestBackend.PASSWORD;
import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordFragment;
import com.cyteria.home.companion.presentation.auth.login.LoginFragment;
import com.cyteria.home.companion.presentation.auth.signup.SignUpFragment;
import com.cyteria.home.companion.presentation.legal.EulaFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.pairing.PairingFragment;
import com.cyteria.home.companion.presentation.welcome.IntroLearnMoreFragment;
import com.cyteria.home.companion.presentation.welcome.SignInSignUpFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeFragment;
import com.cyteria.home.companion.presentation.welcome.WelcomeStep2Fragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.textfield.TextInputLayout;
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

/** Onboarding from the launcher: MainActivity starts IntroActivity for result and gets its outcome. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Set by launch(); returnToMain() restarts it and delivers the intro's result to it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Kept so returnToMain() can pass the same request intent to receiveResult, which matches the
     * result to MainActivity's pending request.
     */
    private Intent introIntent;
    /**
     * Needed beyond intro itself because turnPhone() recreates through it and tearDown closes it.
     */
    private ActivityController<IntroActivity> introController;
    private IntroActivity intro;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // The account() helper and earlier tests can leave a user signed in, so each test clears
        // it before MainActivity decides where to go.
        FirebaseAuth.getInstance().signOut();
        // The condition is already true, so this call matters only for whatever waitFor does
        // before its check; the same pattern follows most clicks here.
        waitFor(() -> true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The auth stand-in outlives the test: no screen of it may follow later users.
        if (introController != null) {
            // Only reached when launch() ran, because launch() sets main and introController
            // together.
            main.close();
            introController.close();
        }
    }

    @Test
    public void freshStartShowsEulaThenWelcomeStepsToSignInAndSignUp() {
        launch();
        // A fresh install with no settings stored starts the intro on screen 0, which shows the
        // EULA.
        assertEquals(0, introIntent.getIntExtra("EXTRA_OPEN_SCREEN", -1));
        assertTrue(screen() instanceof EulaFragment);
        click(R.id.btnAgree);
        assertTrue(screen() instanceof WelcomeFragment);
        // Agreeing stores accepted_eula, which is what lets a later start skip this screen.
        assertTrue(settings().getBoolean("accepted_eula", false));
        click(R.id.btnLearnMore);
        assertTrue(screen() instanceof IntroLearnMoreFragment);
        click(R.id.webImg);
        // The web image starts an activity whose data is the learn_more_link string.
        assertEquals(intro.getString(R.string.learn_more_link), shadowOf(intro).getNextStartedActivity().getDataString());
        click(R.id.backBtn);
        assertTrue(screen() instanceof WelcomeFragment);
        click(R.id.btnContinue);
        assertTrue(screen() instanceof WelcomeStep2Fragment);
        click(R.id.btnConnect);
        assertTrue(screen() instanceof SignInSignUpFragment);
        click(R.id.btnSignUp);
        assertTrue(screen() instanceof SignUpFragment);
        // SignUpFragment was pushed above SignInSignUpFragment, so back pops to it.
        intro.onBackPressed();
        waitFor(() -> screen() instanceof SignInSignUpFragment);
        click(R.id.btnSignIn);
        assertTrue(screen() instanceof LoginFragment);
        // Login starts a fresh stack: back leaves the intro, and the launcher with it.
        intro.onBackPressed();
        returnToMain();
        // Leaving the intro from the login screen ends it with result code 103; once MainActivity
        // receives that, it finishes too.
        assertEquals(103, shadowOf(intro).getResultCode());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void signUpSendsVerificationMailThenLoadsIntoPairing() {
        toSignInSignUp();
        click(R.id.btnSignUp);
        // nanoTime makes the address unique, so it cannot collide with accounts made by other
        // tests.
        String email = "new." + System.nanoTime() + "@example.com";
        // The trailing space on the email is expected to be trimmed: the sent message below shows
        // the address without it.
        fillSignUp("Nora Field", email + " ", PASSWORD, PASSWORD);
        waitFor(() -> dialogText(R.id.sentMsg) != null);
        assertEquals(email, dialogText(R.id.sentMsg));
        // The full name field becomes the Firebase display name.
        assertEquals("Nora Field", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertTrue("verification mail sent", FirebaseAuth.getInstance().openVerificationMail(email));
        // Dismissing the verification-sent dialog lets the intro go on to loading the new user's
        // devices.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Intro loading finds no device for the new user.
        waitFor(() -> screen() instanceof PairingFragment);
        assertTrue(intro.getSupportActionBar().isShowing());
        // After rotation the same screen, action bar and pairing title must come back from saved
        // state.
        turnPhone();
        assertTrue(screen() instanceof PairingFragment);
        assertTrue(intro.getSupportActionBar().isShowing());
        assertEquals(intro.getString(R.string.pairing_toolbar_title), intro.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void signUpFormErrorsAndTakenEmail() throws Exception {
        // Created and signed out before launch, so its email is already registered when the form
        // is sent.
        FirebaseUser taken = account("Tom Taken");
        toSignInSignUp();
        click(R.id.btnSignUp);
        // All three checks fail at once: the email has no valid form, "12345" is only five
        // characters, and the repeat differs from the password.
        fillSignUp("Ann", "not-an-email", "12345", "54321");
        assertEquals(intro.getString(R.string.invalid_email_error_text), error(R.id.inputLayoutEmail));
        assertEquals(intro.getString(R.string.password_short_error_text), error(R.id.inputLayoutPassword));
        assertEquals(intro.getString(R.string.password_mismatch_error), error(R.id.inputLayoutRepeatPassword));
        fillSignUp("Ann", taken.getEmail(), PASSWORD, PASSWORD);
        // The form error clears as soon as a valid address is sent, before the server's answer
        // arrives as a dialog.
        assertNull(error(R.id.inputLayoutEmail));
        waitFor(() -> dialogText(R.id.msg) != null);
        assertEquals(intro.getString(R.string.sign_up_error), dialogText(R.id.title));
        assertEquals(intro.getString(R.string.email_already_used_error_text), dialogText(R.id.msg));
        // A rejected sign-up keeps the user on the form.
        assertTrue(screen() instanceof SignUpFragment);
    }

    @Test
    public void signInWithDeviceReturnsToMainScreen() throws Exception {
        // The pincode arguments pair one device to this account before it is signed out.
        FirebaseUser user = account("Sam Owner", "AB12CD34");
        toSignInSignUp();
        click(R.id.btnSignIn);
        signIn(user.getEmail(), PASSWORD);
        // With a device, the intro finishes itself with result code 101 instead of moving on to
        // pairing.
        waitFor(intro::isFinishing);
        assertEquals(101, shadowOf(intro).getResultCode());
        returnToMain();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof MainFragment);
        waitFor(() -> settings().getBoolean("user_has_a_device", false));
        // On 101 MainActivity stays open and shows its tabs, unlike the 103 case above.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void signInErrorsForWrongPasswordAndUnknownUser() throws Exception {
        FirebaseUser user = account("Wes Wrong");
        toSignInSignUp();
        click(R.id.btnSignIn);
        signIn(user.getEmail(), "wrong-password");
        waitFor(() -> dialogText(R.id.msg) != null);
        assertEquals(intro.getString(R.string.sign_in_error), dialogText(R.id.title));
        assertEquals(intro.getString(R.string.invalid_email_or_password), dialogText(R.id.msg));
        // Dismissed so dialogText returns null until the next error dialog shows, which makes the
        // following wait meaningful.
        ShadowDialog.getLatestDialog().dismiss();
        signIn("nobody." + System.nanoTime() + "@example.com", PASSWORD);
        waitFor(() -> dialogText(R.id.msg) != null);
        assertEquals(intro.getString(R.string.user_not_found_error_text), dialogText(R.id.msg));
        // Neither failed attempt leaves a user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void googleSignInLoadsIntoPairing() {
        toSignInSignUp();
        click(R.id.btnSignIn);
        click(R.id.btnSignInWithGoogle);
        // Google sign-in is started for result; the test answers that same request below.
        Intent request = shadowOf(intro).peekNextStartedActivityForResult().intent;
        String email = "gina." + System.nanoTime() + "@example.com";
        // The result intent carries the chosen email and name; the intro turns it into a Firebase
        // sign-in and, with no devices, moves on to pairing.
        shadowOf(intro).receiveResult(request, Activity.RESULT_OK, GoogleSignIn.resultIntent(email, "Gina Google"));
        waitFor(() -> screen() instanceof PairingFragment);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        // The Google provider is expected as the last provider entry of the new user.
        assertEquals("google.com", user.getProviderData().get(user.getProviderData().size() - 1).getProviderId());
    }

    @Test
    public void forgotPasswordSendsResetMailOrShowsFormError() throws Exception {
        FirebaseUser user = account("Fay Forgot");
        toSignInSignUp();
        click(R.id.btnSignIn);
        click(R.id.tvForgotPassword);
        // Rotated right after opening the forgot-password screen, to check that it is restored and
        // keeps the action bar hidden.
        turnPhone();
        assertTrue(screen() instanceof ForgotPasswordFragment);
        assertFalse(intro.getSupportActionBar().isShowing());
        // Not an address, so the form error shows and no mail is sent.
        type(R.id.etEmail, "fay at example");
        click(R.id.btnSend);
        assertEquals(intro.getString(R.string.invalid_email_error_text), error(R.id.inputLayoutEmail));
        type(R.id.etEmail, user.getEmail());
        click(R.id.btnSend);
        waitFor(() -> dialogText(R.id.msg) != null);
        assertEquals(intro.getString(R.string.email_sent), dialogText(R.id.title));
        assertEquals(intro.getString(R.string.we_sent_email, user.getEmail()), dialogText(R.id.msg));
        // A valid address clears the earlier form error.
        assertNull(error(R.id.inputLayoutEmail));
    }

    @Test
    public void screensOpenAgainAboveOtherScreens() {
        launch();
        click(R.id.btnAgree);
        Fragment welcome = screen();
        // addFragmentContent and replaceFragmentContent return the fragment they created, which
        // the asserts compare by identity.
        Fragment learnMore = intro.addFragmentContent(IntroLearnMoreFragment.class, true, null);
        waitFor(() -> true);
        intro.addFragmentContent(WelcomeFragment.class, true, null);
        waitFor(() -> true);
        assertTrue(screen() instanceof WelcomeFragment);
        // Adding WelcomeFragment again gives a new instance above the stack, not the one already
        // shown.
        assertFalse(screen() == welcome);
        Fragment second = intro.replaceFragmentContent(IntroLearnMoreFragment.class, true, null);
        assertTrue(screen() == second && second instanceof IntroLearnMoreFragment);
        // Replacing with a class already in the stack still creates a new instance.
        assertFalse(second == learnMore);
        int entries = intro.getSupportFragmentManager().getBackStackEntryCount();
        Fragment fresh = intro.replaceFragmentContent(IntroLearnMoreFragment.class, false, null);
        assertTrue(screen() == fresh && fresh != second);
        // Even with false as second argument, this replace adds exactly one back stack entry, as
        // the asserts require.
        assertEquals(entries + 1, intro.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** An existing account with these devices, signed out. */
    private static FirebaseUser account(String name, String... pincodes) throws Exception {
        FirebaseUser user = TestBackend.signUp(name);
        for (String pincode : pincodes) {
            TestBackend.pair(pincode);
        }
        FirebaseAuth.getInstance().signOut();
        waitFor(() -> true);
        return user;
    }

    /** Launches the app as a fresh install does and follows the IntroActivity that it starts. */
    private void launch() {
        // setup() runs MainActivity to resume; with no user it starts IntroActivity for result,
        // which the next wait catches.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        introIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Paused and stopped to match MainActivity being covered by the intro, before the intro is
        // created.
        main.pause().stop();
        introController = Robolectric.buildActivity(IntroActivity.class, introIntent).setup();
        intro = introController.get();
        waitFor(() -> true);
    }

    private void returnToMain() {
        // Restart, then the result, then resume: Android delivers onActivityResult before
        // onResume, and MainActivity may act on the result during resume.
        main.restart();
        shadowOf(main.get()).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
        main.resume();
        waitFor(() -> true);
    }

    /** Rotation: the intro is built anew from its saved state. */
    private void turnPhone() {
        // recreate() destroys and rebuilds the activity with its saved instance state; intro must
        // be read again because the old object is gone.
        introController.recreate();
        intro = introController.get();
        waitFor(() -> true);
    }

    private void toSignInSignUp() {
        launch();
        click(R.id.btnAgree);
        click(R.id.btnContinue);
        click(R.id.btnConnect);
    }

    private void fillSignUp(String name, String email, String password, String repeat) {
        type(R.id.etFullName, name);
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        type(R.id.etRepeatPassword, repeat);
        click(R.id.sign_up_btn);
    }

    private void signIn(String email, String password) {
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        click(R.id.btnSignIn);
    }

    private Fragment screen() {
        return intro.getSupportFragmentManager().findFragmentById(R.id.contentIntro);
    }

    private void click(int id) {
        // Asserted first so a test never clicks a button that the user could not press.
        assertTrue("enabled", intro.findViewById(id).isEnabled());
        intro.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private void type(int id, String text) {
        ((EditText) intro.findViewById(id)).setText(text);
    }

    private String error(int layoutId) {
        // TextInputLayout returns null when no error is shown, and this passes that null on.
        CharSequence error = ((TextInputLayout) intro.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog yet, when the latest one has been dismissed, or
        // when it lacks the view, so callers can wait on it.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The same preferences file that MainActivityTest seeds.
     */
    private static android.content.SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("COMPANION_SETTINGS", Context.MODE_PRIVATE);
    }
}
