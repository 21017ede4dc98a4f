/*
 * Outcome of an account call: each constructor sets only one of session or exception, and a
 * password-reset success leaves both null.
 */
package com.cyteria.home.companion.account;

import com.cyteria.home.companion.auth.UserSession;

public class AuthResult2 {

    private UserSession account;
    private Exception error;

    public AuthResult2(UserSession account) {
        this.account = account;
    }

    public AuthResult2(Exception error) {
        this.error = error;
    }

    public UserSession getAccount() {
        return account;
    }

    public Exception getError() {
        return error;
    }
}
