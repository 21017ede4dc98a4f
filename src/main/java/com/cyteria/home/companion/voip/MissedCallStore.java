/*
 * Keeps the missed-call map as one JSON string under MISSED_CALLS in the preferences this store
 * names, and parses it back into a map on load.
 */
package com.cyteria.home.companion.voip;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.cyteria.home.companion.settings.PreferencesStore;

import java.util.Map;

public class MissedCallStore extends PreferencesStore {
    public MissedCallStore( Context context) {
        super(context);
    }

    @Override
    public String getPreferenceName() {
        return "MISSED_CALLS_PREFS";
    }

    public void saveMissedCalls(Map<String, Double> missedCalls) {
        String serialized = new Gson().toJson(missedCalls);
        getPreferences().edit().putString("MISSED_CALLS", serialized).apply();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public Map<String, Double> loadMissedCalls(){
        String serialized = getPreferences().getString("MISSED_CALLS", null);
        if(serialized != null){
            try{
                // Gson fills an untyped Map with a Double for every JSON number, which is why
                // callers use Double counts.
                return new Gson().fromJson(serialized, Map.class);
            }catch (Exception ex){
                // A string that fails to parse is removed, so the next load returns null instead
                // of failing again.
                getPreferences().edit().putString("MISSED_CALLS", null).apply();
                ex.printStackTrace();
            }
        }
        return null;
    }
}
