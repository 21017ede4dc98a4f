/*
 * Posts one missed-call notification that shows the running count of missed calls per caller.
 * showMissedCallNotification loads the caller-to-count map from MissedCallStore, adds one for the
 * latest caller, saves the map back and builds the text from it. Counts therefore build up across
 * calls until the stored map is changed elsewhere. Every notification uses the same id, so a new
 * missed call replaces the one already shown. Tapping or dismissing it sends a broadcast to
 * MissedCallNotificationRemovedReceiver.
 */
package com.cyteria.home.companion.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.cyteria.home.companion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissedCallNotifier {

    private String buildMissedCallText(Context context, Map<String, Double> missedCalls, @NonNull String latestMissedCallFrom) {
        // Counts are Doubles because Gson reads JSON numbers that way; the compound addition
        // narrows each sum back to int. Example: {A=1.0, B=2.0} gives a total of 3, and the text
        // lists both callers with that count.
        int total = 0;
        for (Double val : missedCalls.values()) {
            total += val;
        }

        // A single missed call in all names only the latest caller; from two on, every stored
        // caller is listed, comma separated, in the map's iteration order.
        if (total < 2) {
            return context.getString(R.string.missed_call_message) + " (" + latestMissedCallFrom + ")";
        } else {
            StringBuilder sb = new StringBuilder();
            List<String> keySet = new ArrayList<>(missedCalls.keySet());
            for (int i = 0; i < keySet.size(); i++) {
                sb.append(keySet.get(i));
                if (i < keySet.size() - 1) {
                    sb.append(", ");
                }
            }
            return context.getString(R.string.missed_calls_multiple, total, sb.toString());
        }
    }

    private Map<String, Double> incrementMissedCount(@Nullable Map<String, Double> missedCalls, @NonNull String latestMissedCallFrom) {
        // No stored map (the first missed call, or stored data that failed to parse) starts an
        // empty one.
        if (missedCalls == null) {
            missedCalls = new HashMap<>();
        }
        Double num = 1d;
        if (!missedCalls.containsKey(latestMissedCallFrom)) {
            num = 1d;
        } else {
            num = missedCalls.get(latestMissedCallFrom);
            num += 1d;
        }
        missedCalls.put(latestMissedCallFrom, num);
        return missedCalls;
    }

    public void showMissedCallNotification(Context context, @NonNull String latestMissedCallFrom) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "CHANNEL_ID_MISSED_CALL");
        // Channels exist only from API 26; on older versions the builder still carries the same
        // id, and the compat builder ignores it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("CHANNEL_ID_MISSED_CALL", context.getString(R.string.missed_call_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }

        MissedCallStore store = new MissedCallStore(context.getApplicationContext());
        Map<String, Double> missedCalls = store.loadMissedCalls();
        missedCalls = incrementMissedCount(missedCalls, latestMissedCallFrom);
        store.saveMissedCalls(missedCalls);

        String missedCallText = buildMissedCallText(context, missedCalls, latestMissedCallFrom);

        mBuilder.setSmallIcon(R.drawable.support_icon);
        mBuilder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap());
        mBuilder.setContentTitle("Cyteria HOME");
        mBuilder.setContentText(missedCallText);

        Intent resultIntent = new Intent(context, MissedCallNotificationRemovedReceiver.class);
        // The action sets this intent apart from the delete intent, which shares request code 201
        // and the same receiver; without it, both would resolve to one PendingIntent.
        resultIntent.setAction("com.cyteria.home.companion.missed_call_notification");
        resultIntent.putExtra("com.cyteria.home.companion.missed_call_notification_action", "NOTIFICATION_ACTION_START_MAIN");

        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 201, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        PendingIntent onDeleteReceiverIntent = PendingIntent.getBroadcast(context, 201, new Intent(context, MissedCallNotificationRemovedReceiver.class), 0);
        mBuilder.setDeleteIntent(onDeleteReceiverIntent);

        mNotificationManager.notify(101, mBuilder.build());
    }

}
