/*
 * Declares the one call a host implements to open the caregiver screen for a room and user, with
 * an optional existing caregiver and a priority.
 */
package com.cyteria.home.companion.presentation;

import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.net.Room;

public interface AddCaregiverCallback {
    void showAddCaregiver(Room device, UserSession user, Contact caregiver, int priority, boolean requestedFormCaregivers);
}
