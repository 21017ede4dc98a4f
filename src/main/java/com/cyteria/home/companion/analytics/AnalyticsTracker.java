/*
 * Sends analytics events and screen names to Firebase Analytics. Each event's parameter map is
 * turned into a Bundle: strings and other values become text split into 100-character pieces,
 * while Long, Integer and Double stay typed. A shortened JSON copy of the whole map is added too.
 */
package com.cyteria.home.companion.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsTracker {

    private final FirebaseAnalytics firebase;

    public AnalyticsTracker(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
        firebase.setAnalyticsCollectionEnabled(true);
        if (firebase != null) {
            firebase.setUserProperty("app_name", "CyteriaHomeCompanionAndroid");
        }
    }

    /**
     * Each parameter is written under its own key. Only the String and other-type branches reach
     * the putString at the end of the loop; the numeric branches write their own value and
     * continue.
     */
    private void sendEvent(String eventName, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String val;
                if (entry.getValue() instanceof String) {
                    val = (String) entry.getValue();
                    // Example: a 250-character value puts characters 0 to 99 under the key and 100
                    // to 199 under key_2, and the last 50 characters are dropped.
                    if (val.length() >= 100) {
                        // Keep the first 100 characters; the next 100 go under key + "_2"
                        String extra = val.substring(100, Math.min(200, val.length()));
                        val = val.substring(0, 100);
                        bundle.putString(entry.getKey() + "_2", extra);
                    }
                } else if (entry.getValue() instanceof Long) {
                    bundle.putLong(entry.getKey(), (long) entry.getValue());
                    continue;
                } else if (entry.getValue() instanceof Integer) {
                    String key = entry.getKey();
                    if (key.equals("value")) {
                        key = "value";
                    }
                    bundle.putInt(key, (int) entry.getValue());
                    continue;
                } else if (entry.getValue() instanceof Double) {
                    bundle.putDouble(entry.getKey(), (double) entry.getValue());
                    continue;
                } else {
                    // Other types are converted with the value's toString.
                    val = String.valueOf(entry.getValue());
                    if (val.length() >= 100) {
                        String extra = val.substring(100, Math.min(200, val.length()));
                        val = val.substring(0, 100);
                        bundle.putString(entry.getKey() + "_2", extra);
                    }
                }
                bundle.putString(entry.getKey(), val);
            }

            // 'params' is too long and might get truncated.
            // It will just go as another param with the raw json
            try {
                // The whole map becomes one JSON string, cut to 100 characters under json_value.
                // If the conversion throws, the exception is only printed and the event is still
                // logged.
                String val = new JSONObject(params).toString();
                if (val.length() >= 100) {
                    val = val.substring(0, 100);
                }
                bundle.putString("json_value", val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With null params the event is logged with an empty bundle.
        firebase.logEvent(eventName, bundle);
    }

    /**
     * Sends new screen event to analytics
     */
    public void logScreen(Activity activity, String screenName) {
        firebase.setCurrentScreen(activity, screenName, null);
    }

    public void logEvent(AnalyticsEvent event) {
        Log.i(AnalyticsTracker.class.getSimpleName(), "logEvent " + event.getName());
        sendEvent(event.getName(), event.getParams());
    }

    /**
     * Stores the id both as Firebase's user id and as a user property named userId.
     */
    public void setUserId(String userId) {
        firebase.setUserId(userId);
        firebase.setUserProperty("userId", userId);
    }
}
