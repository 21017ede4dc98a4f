// Stand-in for Twilio Voice: turns push data maps into call invites and answers registrations, all in this process.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A push for a call is a data map with these keys:
 * <ul>
 * <li>{@code twi_message_type}: {@code "twilio.voice.call"} (an incoming call) or
 *     {@code "twilio.voice.cancel"} (the caller hung up before it was answered);</li>
 * <li>{@code twi_call_sid}: the call's id (required);</li>
 * <li>{@code twi_from}: the caller, e.g. {@code "client:<deviceId>"}; {@code twi_to}: the callee;</li>
 * <li>every key that does not start with {@code twi_} is a custom parameter of the call
 *     (e.g. {@code "testCall"} = {@code "true"}).</li>
 * </ul>
 * handleMessage() hands the listener a CallInvite or a CancelledCallInvite on the main thread and
 * returns false for a map that is not such a message. A cancelled call can no longer be accepted.
 */
public class Voice {
    private static final String TAG = "Voice";
    private static volatile LogLevel logLevel;
    static final Set<String> cancelledCallSids = Collections.synchronizedSet(new HashSet<>());

    public enum RegistrationChannel {
        FCM
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String callSid = data.get("twi_call_sid");
        boolean call = "twilio.voice.call".equals(type);
        if (callSid == null || !(call || "twilio.voice.cancel".equals(type))) {
            return false;
        }
        if (logLevel == LogLevel.DEBUG) {
            Log.d(TAG, "handleMessage " + type + " " + callSid);
        }
        if (call) {
            Map<String, String> customParameters = new HashMap<>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (!entry.getKey().startsWith("twi_")) {
                    customParameters.put(entry.getKey(), entry.getValue());
                }
            }
            CallInvite invite = new CallInvite(callSid, data.get("twi_from"), data.get("twi_to"), customParameters);
            onMain(() -> listener.onCallInvite(invite));
        } else {
            cancelledCallSids.add(callSid);
            CancelledCallInvite cancelled = new CancelledCallInvite(callSid, data.get("twi_from"), data.get("twi_to"));
            onMain(() -> listener.onCancelledCallInvite(cancelled));
        }
        return true;
    }

    public static void register(Context context, String accessToken, RegistrationChannel channel,
                                String fcmToken, RegistrationListener listener) {
        RegistrationException error = checkTokens(accessToken, fcmToken);
        onMain(() -> {
            if (error == null) {
                listener.onRegistered(accessToken, fcmToken);
            } else {
                listener.onError(error, accessToken, fcmToken);
            }
        });
    }

    public static void unregister(Context context, String accessToken, RegistrationChannel channel,
                                  String fcmToken, UnregistrationListener listener) {
        RegistrationException error = checkTokens(accessToken, fcmToken);
        onMain(() -> {
            if (error == null) {
                listener.onUnregistered(accessToken, fcmToken);
            } else {
                listener.onError(error, accessToken, fcmToken);
            }
        });
    }

    private static RegistrationException checkTokens(String accessToken, String fcmToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            return new RegistrationException("No access token");
        }
        if (fcmToken == null || fcmToken.isEmpty()) {
            return new RegistrationException("No FCM token");
        }
        return null;
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
