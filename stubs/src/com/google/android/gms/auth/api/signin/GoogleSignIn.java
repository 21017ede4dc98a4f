// Stand-in for Google Sign-In: the account picker is played by the run or test, which answers the sign-in request with resultIntent(email, name).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The app starts GoogleSignInClient.getSignInIntent() for a result. Nothing here shows a picker:
 * a run or test delivers the user's choice as that activity's result, RESULT_OK with
 * {@code GoogleSignIn.resultIntent("ann@example.com", "Ann Lee")} as data (under Robolectric:
 * {@code shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, GoogleSignIn.resultIntent(...))}).
 * getSignedInAccountFromIntent then gives that account, whose ID token the Firebase Auth stand-in accepts.
 */
public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_EMAIL = "googleSignInEmail";
    private static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The result of the sign-in activity when the user picked this Google account. */
    public static Intent resultIntent(String email, String displayName) {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account was picked")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }
}
