/*
 * Gathers app and device details into an insertion-ordered map, so the app version entries come
 * first and the OS and phone fields from Build follow in a fixed order.
 */
package com.cyteria.home.companion.feedback;

import android.os.Build;

import java.util.LinkedHashMap;

public class DiagnosticInfo {

    private final String appVersionText;
    private final String versionCode;
    private LinkedHashMap<String, String> info;

    public DiagnosticInfo(String appVersionText, String versionCode) {
        this.appVersionText = appVersionText;
        this.versionCode = versionCode;
        info = new LinkedHashMap<>();
        parseAppVersion();
        info.put("OS Version", "" + Build.VERSION.RELEASE);
        info.put("OS Version Int", "" + Build.VERSION.SDK_INT);
        info.put("Phone Brand", Build.MANUFACTURER);
        info.put("Phone Model", Build.MODEL);
        // Holds Build.MODEL, the same value as Phone Model.
        info.put("Phone Name", Build.MODEL);
    }

    /**
     * Splits the version text at its first underscore. For example, "2.3_beta" gives "2.3" and
     * "beta", "a_b_c" gives "a" and "b_c", and "2.3" has no sub version. "2.3_" stores an empty
     * sub version, and "_x" stores an empty app version with sub version "x".
     */
    private void parseAppVersion() {
        String appVersion = appVersionText.split("_")[0];
        String appSubVersion = null;
        if (appVersion.length() + 1 <= appVersionText.length()) {
            appSubVersion = appVersionText.substring(appVersion.length() + 1);
        }
        info.put("App Version", appVersion);
        if (appSubVersion != null) {
            info.put("App Sub Version", appSubVersion);
        }
    }

    public LinkedHashMap<String, String> getInfo() {
        return info;
    }
}
