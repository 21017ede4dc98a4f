/*
 * Typed access to the SharedPreferences file COMPANION_SETTINGS, holding a count of app starts
 * without the verify popup and three flags. Writes use apply, so they reach storage
 * asynchronously. The defaults when nothing is stored are false for the device and EULA flags,
 * true for first setup and 0 for the count.
 */
package com.cyteria.home.companion.settings;

import android.content.Context;

public class CompanionSettings extends PreferencesStore {

    private static final String APP_START_WITHOUT_VERIFY_POPUP_PREF = "app_start_without_verify_popup";
    private static final String USER_HAS_DEVICE_PREF = "user_has_a_device";
    private static final String EULA_PREF = "accepted_eula";
    private static final String FIRST_SETUP_PREF = "first_setup";

    public CompanionSettings(Context context) {
        super(context);
    }

    @Override
    public String getPreferenceName() {
        // PreferencesStore reads this name while it is being constructed; changing it opens a
        // different file, so earlier values are no longer read.
        return "COMPANION_SETTINGS";
    }

    public void setAppStartWithoutVerifyPopup(int times) {
        getPreferences().edit().putInt(APP_START_WITHOUT_VERIFY_POPUP_PREF, times).apply();
    }

    /**
     * Only sets the flag to true; nothing in this class resets it.
     */
    public void setUserHasDevice() {
        getPreferences().edit().putBoolean(USER_HAS_DEVICE_PREF, true).apply();
    }

    public boolean hasUserDevice() {
        return getPreferences().getBoolean(USER_HAS_DEVICE_PREF, false);
    }

    public void setAcceptedEula() {
        getPreferences().edit().putBoolean(EULA_PREF, true).apply();
    }

    public boolean isEulaAccepted() {
        return getPreferences().getBoolean(EULA_PREF, false);
    }

    /**
     * Defaults to true, so a fresh install counts as first setup until clearFirstSetup stores
     * false.
     */
    public boolean isFirstSetup() {
        return getPreferences().getBoolean(FIRST_SETUP_PREF, true);
    }

    public void clearFirstSetup() {
        getPreferences().edit().putBoolean(FIRST_SETUP_PREF, false).apply();
    }

    public int getAppStartWithoutVerifyPopup() {
        return getPreferences().getInt(APP_START_WITHOUT_VERIFY_POPUP_PREF, 0);
    }
}
