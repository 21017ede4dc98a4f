/*
 * Holds either a user profile or a room. Each constructor sets only one field, so the other getter
 * returns null.
 */
package com.cyteria.home.companion.presentation;

import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.net.Room;

public class ResultEntry {

    private UserProfile payload;
    private Room info;

    public ResultEntry(UserProfile payload) {
        this.payload = payload;
    }

    public ResultEntry(Room info) {
        this.info = info;
    }

    public UserProfile getPayload() {
        return payload;
    }

    public Room getInfo() {
        return info;
    }
}
