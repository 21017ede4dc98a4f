// Stand-in for Firebase Auth's FirebaseAuthEmailException: an email that could not be sent.
package com.google.firebase.auth;

public class FirebaseAuthEmailException extends FirebaseAuthException {
    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}
