/*
 * Sets up Firebase Remote Config with in-app XML defaults, fetches at once with a zero cache age
 * and activates what arrives, then fetches again with the regular interval. getVerifyPopupNumber
 * reads one long value from whatever config is active. Until an activation succeeds, reads return
 * the XML defaults.
 */
package com.cyteria.home.companion.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyteria.home.companion.R;

public class RemoteConfigManager {
    private FirebaseRemoteConfig remoteConfig;

    /**
     * This starting value is replaced by 0 before the first fetch, and the listener sets it again
     * afterwards.
     */
    private long fetchIntervalSeconds = 3600 * 2;

    public RemoteConfigManager() {
        initRemoteConfig();
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings frcSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        // Setting the developer mode flag on the Remote Config service.
        remoteConfig.setConfigSettings(frcSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // A zero interval makes the first fetch ignore any cached values.
        fetchIntervalSeconds = 0;
        remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation makes the fetched values visible to getLong; a failed fetch keeps
                    // the defaults or the values activated earlier.
                    remoteConfig.activateFetched();
                }

                // The same listener handles the second fetch; by then the interval is 120 or 7200,
                // so this branch is skipped and no third fetch starts. With developer mode off,
                // the interval becomes 7200.
                if (fetchIntervalSeconds == 0) {

                    fetchIntervalSeconds = (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) ? 120 : 3600 * 2;
                    // fetch again with the regular interval
                    remoteConfig.fetch(fetchIntervalSeconds).addOnCompleteListener(this);
                }
            }
        });
    }

    /**
     * Remote Config returns 0 when the key is absent from both the fetched values and the
     * defaults.
     */
    public long getVerifyPopupNumber() {
        return remoteConfig.getLong("remote_verify_popup_number");
    }
}
