/*
 * Holds the user session for the failed-pairing screen, set from fragment arguments and read back
 * by its support action.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.auth.UserSession;

public class PairingFailedViewModel extends ViewModel {

    private UserSession user;

    public UserSession getUser() {
        return user;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }
}
