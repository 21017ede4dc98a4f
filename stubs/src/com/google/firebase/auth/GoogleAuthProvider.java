// Stand-in for Firebase Auth's GoogleAuthProvider: makes credentials from the Google Sign-In stand-in's ID tokens.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", null, null, idToken);
    }
}
