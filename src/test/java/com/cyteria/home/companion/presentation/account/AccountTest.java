/*
 * Covers the account details screen reached from MainActivity's bottom bar: the profile, the email
 * verification banner, editing name, email and password, and logging out. Each test first makes a
 * signed-in account through signUp() or prepare(). These pair a device and write the caregiver
 * record over HTTP so the backend holds a name and email. The test then calls
 * openAccountDetails(), which waits until the profile load is over. Results are checked in three
 * places: the views and latest dialog, the FirebaseUser object, and the backend record read
 * through profileOf.
 */
package com.cyteria.home.companion.presentation.account;

import static com.cyteria.home.companion.TestBackend.PASSWORD;
import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.auth.EmailVerificationSentDialog;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.settings.CompanionSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept for profileOf checks on the stored caregiver record, and so one test can stop it to
     * make the profile load fail.
     */
    private BackendServer backend;
    /**
     * Set by prepare() and used afterwards both for asserts and for passwordIs().
     */
    private FirebaseUser user;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * A signed-in user with a paired device whose caregiver record holds its name and email (the
     * app's first token, which the backend stand-in fills the record from, predates the name).
     */
    private void signUp(String name) throws Exception {
        // The same name goes to the auth account and to the caregiver record.
        prepare(TestBackend.signUp(name), name);
    }

    private void prepare(FirebaseUser signedIn, String name) throws Exception {
        user = signedIn;
        // Paired first, so MainActivity shows its tabs instead of sending the user to pairing.
        TestBackend.pair("AB12CD34");
        // Builds the caregiver record URL from the app's api_base_url string and the user's uid.
        HttpURLConnection conn = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.api_base_url) + "/careGiver/" + user.getUid()).openConnection();
        conn.setRequestMethod("PUT");
        // The bearer value is built from the uid.
        conn.setRequestProperty("Authorization", "Bearer " + user.getUid() + ":0");
        conn.setDoOutput(true);
        // The body is a JSON object with name and email; the account's email is copied in so the
        // backend and auth start out equal.
        conn.getOutputStream().write(("{\"name\":\"" + name + "\",\"email\":\"" + user.getEmail() + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        // Any status but 200 fails the test here, before any screen is opened.
        assertEquals(200, conn.getResponseCode());
    }

    /** Starts the app and opens the more tab's account details, waiting for the profile. */
    private void openAccountDetails() {
        // Built fresh for each test; the bottom bar only appears once the user's device list has
        // loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.bottomBar) != null);
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_more);
        waitFor(() -> view(R.id.layoutAccountDetails) != null);
        view(R.id.layoutAccountDetails).performClick();
        // Ready once the progress bar is gone and the name view exists. This holds after a failed
        // load too, which failedProfileLoadDisablesRowsAndShowsError relies on.
        waitFor(() -> view(R.id.progressBar) != null && view(R.id.progressBar).getVisibility() == View.GONE
                && view(R.id.tvFullName) != null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Always the most recently shown dialog, whether it is still showing or not.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Assumes that a dialog exists and contains the view; callers wait for the right dialog type
     * first.
     */
    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        waitFor(() -> true);
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /**
     * Null when the field shows no error, which the form tests assert after correcting input.
     */
    private CharSequence error(int id) {
        return ((TextInputLayout) view(id)).getError();
    }

    @Test
    public void detailsShowProfileAndUnverifiedBannerSendsVerification() throws Exception {
        signUp("Dana");
        openAccountDetails();
        assertEquals("Dana", text(R.id.tvFullName));
        assertEquals(user.getEmail(), text(R.id.tvEmail));
        assertTrue(view(R.id.layoutEmail).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.layoutPassword).getVisibility());
        // The banner is shown or hidden through its height: not 0 while the email is unverified, 0
        // once hidden.
        assertTrue(view(R.id.emailVerificationIndication).getLayoutParams().height != 0);

        click(R.id.emailVerificationIndication);
        // The banner opens a prompt whose send button sends the mail and swaps in
        // EmailVerificationSentDialog.
        dialog().findViewById(R.id.send).performClick();
        waitFor(() -> dialog() instanceof EmailVerificationSentDialog);
        assertTrue(dialogText(R.id.sentMsg).contains(user.getEmail()));
        // openVerificationMail returns true only if a verification mail reached this address.
        assertTrue(FirebaseAuth.getInstance().openVerificationMail(user.getEmail()));

        dialog().findViewById(R.id.ok).performClick();
        // Confirming the sent dialog collapses the banner to height 0.
        waitFor(() -> view(R.id.emailVerificationIndication).getLayoutParams().height == 0);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void sendingAgainAfterTheMailWasOpenedClosesThePrompt() throws Exception {
        signUp("Vic");
        openAccountDetails();
        click(R.id.emailVerificationIndication);
        dialog().findViewById(R.id.send).performClick();
        waitFor(() -> dialog() instanceof EmailVerificationSentDialog);
        dialog().findViewById(R.id.ok).performClick();
        // Opening the mail verifies the address before the second send.
        assertTrue(FirebaseAuth.getInstance().openVerificationMail(user.getEmail()));

        click(R.id.emailVerificationIndication);
        dialog().findViewById(R.id.send).performClick();
        // Sending again once the address is verified closes the prompt and collapses the banner,
        // with no sent dialog left showing.
        waitFor(() -> view(R.id.emailVerificationIndication).getLayoutParams().height == 0);
        waitFor(() -> true);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void googleUserCannotChangeEmailOrPassword() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // A Google credential is used, so the account has no email password provider.
        Task<AuthResult> signIn = auth.signInWithCredential(
                GoogleAuthProvider.getCredential("google:gail." + System.nanoTime() + "@example.com:Gail", null));
        waitFor(signIn::isComplete);
        // The Google user gets the same pairing and caregiver record as the email users.
        prepare(signIn.getResult().getUser(), "Gail");
        openAccountDetails();
        assertEquals("Gail", text(R.id.tvFullName));
        // Google accounts get no password row and a disabled email row; only the name can still be
        // edited.
        assertEquals(View.GONE, view(R.id.layoutPassword).getVisibility());
        assertFalse(view(R.id.layoutEmail).isEnabled());
        assertTrue(view(R.id.layoutFullName).isEnabled());
        // No verification banner for this user.
        assertEquals(0, view(R.id.emailVerificationIndication).getLayoutParams().height);
    }

    @Test
    public void failedProfileLoadDisablesRowsAndShowsError() throws Exception {
        signUp("Fay");
        // Stopped after the account and record exist, so only the profile load inside the details
        // screen fails.
        backend.stop();
        openAccountDetails();
        // Looks through all shown dialogs for a showing ErrorDialog rather than taking the latest
        // one.
        Dialog error = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ErrorDialog && d.isShowing()).findFirst().get();
        assertEquals(activity.getString(R.string.connection_error),
                ((TextView) error.findViewById(R.id.msg)).getText().toString());
        // All three edit rows are disabled after the failed load, so no edit can start without a
        // profile.
        assertFalse(view(R.id.layoutFullName).isEnabled());
        assertFalse(view(R.id.layoutEmail).isEnabled());
        assertFalse(view(R.id.layoutPassword).isEnabled());

        // The verification mail goes out all the same, to the account's address.
        error.dismiss();
        // The send goes through Firebase, not the stopped server, and uses the account's own
        // email.
        click(R.id.emailVerificationIndication);
        dialog().findViewById(R.id.send).performClick();
        waitFor(() -> dialog() instanceof EmailVerificationSentDialog);
        assertTrue(dialogText(R.id.sentMsg).contains(user.getEmail()));
    }

    @Test
    public void editFullNameSavesToAuthAndBackend() throws Exception {
        signUp("Dana");
        openAccountDetails();
        click(R.id.layoutFullName);
        // The edit screen is ready once the save button is enabled and the field holds the current
        // name.
        waitFor(() -> view(R.id.etFullName) != null && view(R.id.btnSave).isEnabled());
        assertEquals("Dana", text(R.id.etFullName));

        // Leading and trailing spaces are expected to be trimmed: "  Dana Reyes " is saved as
        // "Dana Reyes" in both places.
        type(R.id.etFullName, "  Dana Reyes ");
        click(R.id.btnSave);
        waitFor(() -> dialog() instanceof EmailSentDialog);
        assertEquals(activity.getString(R.string.name_updated_successfully), dialogText(R.id.msg));
        assertEquals("Dana Reyes", user.getDisplayName());
        assertEquals("Dana Reyes", backend.profileOf(user.getUid()).get("name").getAsString());

        // Confirming returns to details, which show the new name.
        dialog().findViewById(R.id.okBtn).performClick();
        waitFor(() -> view(R.id.tvFullName) != null && text(R.id.tvFullName).equals("Dana Reyes"));
    }

    /**
     * Fills all three fields before saving, so one call tests both form errors and the server
     * path.
     */
    private void openEditEmail(String email, String repeat, String password) {
        click(R.id.layoutEmail);
        waitFor(() -> view(R.id.etEmail) != null && view(R.id.btnSave).isEnabled());
        type(R.id.etEmail, email);
        type(R.id.etRepeatedEmail, repeat);
        type(R.id.etCurrentPassword, password);
        click(R.id.btnSave);
    }

    @Test
    public void editEmailChangesSignInEmailSendsVerificationAndUpdatesBackend() throws Exception {
        signUp("Eve");
        openAccountDetails();
        String newEmail = "eve.new." + System.nanoTime() + "@example.com";
        // The new email gets a leading space and is upper-cased, while the repeat stays plain.
        // They still match, and the lower-cased, trimmed address is what auth and the backend
        // store.
        openEditEmail(" " + newEmail.toUpperCase(), newEmail, PASSWORD);
        waitFor(() -> dialog() instanceof EmailSentDialog);
        assertEquals(activity.getString(R.string.verification_sent_msg), dialogText(R.id.msg));
        assertEquals(newEmail, user.getEmail());
        assertEquals(newEmail, backend.profileOf(user.getUid()).get("email").getAsString());

        dialog().findViewById(R.id.okBtn).performClick();
        waitFor(() -> view(R.id.tvEmail) != null && text(R.id.tvEmail).equals(newEmail));
        // The new address is unverified, so the banner comes back, and a verification mail went to
        // it.
        assertTrue(view(R.id.emailVerificationIndication).getLayoutParams().height != 0);
        assertTrue(FirebaseAuth.getInstance().openVerificationMail(newEmail));
    }

    @Test
    public void editEmailWithWrongPasswordShowsErrorAndChangesNothing() throws Exception {
        signUp("Eve");
        openAccountDetails();
        String oldEmail = user.getEmail();
        openEditEmail("eve.other@example.com", "eve.other@example.com", "not-the-password");
        waitFor(() -> dialog() instanceof ErrorDialog);
        // Reauthentication fails; the message contains "Wrong password", and neither auth nor
        // backend has the new address.
        assertTrue(dialogText(R.id.msg).contains("Wrong password"));
        assertEquals(oldEmail, user.getEmail());
        assertEquals(oldEmail, backend.profileOf(user.getUid()).get("email").getAsString());
        // Save is enabled again after the failure so the user can retry.
        assertTrue(view(R.id.btnSave).isEnabled());
    }

    @Test
    public void editEmailFormErrors() throws Exception {
        signUp("Eve");
        openAccountDetails();
        String oldEmail = user.getEmail();
        // Three form errors at once: a malformed email, a repeat that differs, and a
        // five-character password.
        openEditEmail("not-an-email", "eve.other@example.com", "12345");
        assertEquals("Invalid email address", error(R.id.inputLayoutEmail));
        assertEquals("Email address mismatch", error(R.id.inputLayoutRepeatEmail));
        assertEquals("Password too short", error(R.id.inputLayoutCurrentPassword));

        // The mixed-case address now matches the lower-case repeat, and the password is long
        // enough, so the form passes and only the server rejects it.
        type(R.id.etEmail, "Eve.Other@Example.com");
        type(R.id.etCurrentPassword, "not-the-password");
        click(R.id.btnSave);
        assertNull(error(R.id.inputLayoutEmail));
        assertNull(error(R.id.inputLayoutRepeatEmail));
        assertNull(error(R.id.inputLayoutCurrentPassword));
        waitFor(() -> dialog() instanceof ErrorDialog);
        assertEquals(oldEmail, user.getEmail());
    }

    /**
     * Ready once the current password field exists and is enabled.
     */
    private void openEditPassword(String current, String password, String repeat) {
        click(R.id.layoutPassword);
        waitFor(() -> view(R.id.etCurrentPassword) != null && view(R.id.etCurrentPassword).isEnabled());
        type(R.id.etCurrentPassword, current);
        type(R.id.etPassword, password);
        type(R.id.etRepeatedPassword, repeat);
        click(R.id.btnSave);
    }

    /**
     * Checks the current password by reauthenticating the user; true only if Firebase accepts it.
     */
    private boolean passwordIs(String password) {
        Task<Void> check = user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password));
        waitFor(check::isComplete);
        return check.isSuccessful();
    }

    @Test
    public void editPasswordReauthenticatesAndChangesIt() throws Exception {
        signUp("Pat");
        openAccountDetails();
        openEditPassword(PASSWORD, "newsecret1", "newsecret1");
        waitFor(() -> dialog() instanceof EmailSentDialog);
        assertEquals(activity.getString(R.string.password_updated_successfully), dialogText(R.id.msg));
        // The new password is now the one that reauthenticates.
        assertTrue(passwordIs("newsecret1"));

        dialog().findViewById(R.id.okBtn).performClick();
        // Confirming goes back to the details screen, found by its log out row.
        waitFor(() -> view(R.id.layoutLogOut) != null);
    }

    @Test
    public void editPasswordFormErrorsAndWrongCurrentPassword() throws Exception {
        signUp("Pat");
        openAccountDetails();
        // "12345" and "short" are both five characters, below the minimum of 6, and "other" does
        // not match the new password.
        openEditPassword("12345", "short", "other");
        assertEquals("Minimum password length is 6 characters", error(R.id.inputLayoutCurrentPassword));
        assertEquals("Minimum password length is 6 characters", error(R.id.inputLayoutPassword));
        assertEquals("Passwords mismatch", error(R.id.inputLayoutRepeatPassword));

        type(R.id.etCurrentPassword, "not-the-password");
        type(R.id.etPassword, "newsecret1");
        type(R.id.etRepeatedPassword, "newsecret1");
        click(R.id.btnSave);
        // Correct new passwords clear the form errors; only the wrong current password remains for
        // the server to reject.
        assertNull(error(R.id.inputLayoutRepeatPassword));
        waitFor(() -> dialog() instanceof ErrorDialog);
        assertTrue(dialogText(R.id.msg).contains("Wrong password"));
        // The old password still works, so nothing changed.
        assertTrue(passwordIs(PASSWORD));
    }

    @Test
    public void logOutSignsOutAndReturnsToSignIn() throws Exception {
        // The EULA is accepted and first setup cleared before launch, so the intro opened after
        // logout goes to sign-in rather than the EULA.
        CompanionSettings settings = new CompanionSettings(RuntimeEnvironment.getApplication());
        settings.setAcceptedEula();
        settings.clearFirstSetup();
        signUp("Lou");
        openAccountDetails();
        click(R.id.layoutLogOut);
        // Log out asks for confirmation first; btnOk confirms it.
        dialog().findViewById(R.id.btnOk).performClick();
        // Both must hold: the user is signed out, and MainActivity has started the intro for
        // result.
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null
                && shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent intro = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // btnSignIn appears once the intro shows its sign-in screen.
        waitFor(() -> introActivity.findViewById(R.id.btnSignIn) != null);
    }
}
