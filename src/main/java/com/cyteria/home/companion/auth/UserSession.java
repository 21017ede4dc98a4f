/*
 * Holds the Firebase user together with its ID token; the token stays null until setToken is
 * called.
 */
package com.cyteria.home.companion.auth;

import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;

public class UserSession implements Serializable {
    private FirebaseUser user;
    private String token = null;

    public UserSession(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public void setUser(FirebaseUser user) {
        this.user = user;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return user != null ? user.getUid() : null;
    }

    public boolean hasUser() {
        return user != null;
    }

    public boolean isEmailVerified() {
        return user != null && user.isEmailVerified();
    }

    public String getEmail() {
        // Unlike the other accessors, this has no null check and throws when no user is set.
        return user.getEmail();
    }
}
