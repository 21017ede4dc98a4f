/*
 * Base class that opens a private SharedPreferences file whose name each subclass supplies.
 */
package com.cyteria.home.companion.settings;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferencesStore {

    private final SharedPreferences preferences;

    public abstract String getPreferenceName();

    public PreferencesStore(Context context) {
        // getPreferenceName runs before the subclass constructor body, so it must not depend on
        // subclass fields.
        preferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

}
