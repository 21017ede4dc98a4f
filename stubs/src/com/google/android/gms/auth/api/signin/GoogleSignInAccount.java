// Stand-in for Google Sign-In's GoogleSignInAccount: a picked account and its ID token "google:<email>:<display name>".
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /** The Firebase Auth stand-in reads the email and name back from this token. */
    public String getIdToken() {
        return "google:" + email + ":" + (displayName == null ? "" : displayName);
    }
}
