/*
 * Callbacks through which a presenter reports a status code, a user, a room with its user, or a
 * refresh.
 */
package com.cyteria.home.companion.presentation;

import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.Room;

public interface PresenterCallbacks {

    void onResult(int statusCode, UserSession user);
    void onUser(UserSession user);
    void onDevice(Room room, UserSession user);
    void onRefresh();
}
