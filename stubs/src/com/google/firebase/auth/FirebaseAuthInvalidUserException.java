// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: an unknown user, or a credential of another user.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
