/*
 * Receives Firebase push messages and sends them down one of two paths. Payloads that carry the
 * Twilio type key go to the Twilio Voice SDK, and the call invites and cancellations it reports
 * are queued in a CallInviteQueue. Every other payload is read as a device status update and may
 * raise a system notification that opens MainActivity. Static state, shared by all service
 * instances, holds one optional message filter that can claim a status so that no notification is
 * shown, plus the listeners told about refreshed tokens. Both are registered through the static
 * methods.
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
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.LogLevel;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.cache.DeviceStatusItem;
import com.cyteria.home.companion.presentation.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CompanionFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = CompanionFirebaseMessagingService.class.getSimpleName();

    /**
     * Returning true means the caller handled the status itself, and that result stops the system
     * notification for it.
     */
    public interface MessageFilter {
        boolean accept(DeviceStatusItem deviceStatusItem);
    }

    /**
     * Callback that receives each new registration token passed to onNewToken.
     */
    public interface TokenListener {

        void onTokenRefreshed (String token);
    }

    private final int defaultFlags;

    /**
     * Created in the constructor with this service, so each service instance has its own queue,
     * which both invite callbacks write to.
     */
    private CallInviteQueue callManager;

    /**
     * Static so that listeners survive across service instances. A set makes adding the same
     * listener twice a no-op; copy-on-write lets the service thread iterate it while the main
     * thread adds or removes listeners.
     */
    private static final Set<TokenListener> tokenListeners = new CopyOnWriteArraySet<>();
    /**
     * Only one filter is held: setting a new one replaces the old one, and null lets every
     * non-learning status raise a notification.
     */
    private static MessageFilter messageFilter;

    public CompanionFirebaseMessagingService() {
        defaultFlags = 0;
        callManager = new CallInviteQueue(this);
    }

    @Nullable
    private DeviceStatusItem parseDeviceStatus (Map<String, String> data) {
        // Reads five keys from the payload. A missing key passes null into the item instead of
        // raising an error.
        return new DeviceStatusItem(data.get("type"), data.get("deviceId"), data.get("status"), data.get("timestamp"), data.get("deviceName"));
    }

    /**
     * Example: type status, status monitoring and device name Hall give the monitoring string
     * followed by " (Hall) ". Type unpair with status learning still gives the unpair text, with
     * no trailing space.
     */
    private String buildNotificationText(DeviceStatusItem deviceStatusItem, String deviceName) {
        String strDevice;

        // Unpair is checked by type before any status. A null type or status matches none of
        // them.
        if ("unpair".equals(deviceStatusItem.getType())) {
            strDevice = getString(R.string.push_message_unpair) + " (" + deviceName + ")";
        } else if ("monitoring".equals(deviceStatusItem.getStatus())) {
            strDevice = getString(R.string.push_message_status_monitoring) + " (" + deviceName + ") ";
        } else if ("calibrating".equals(deviceStatusItem.getStatus())) {
            strDevice = getString(R.string.push_message_status_calibrating) + " (" + deviceName + ") ";
        } else if ("learning".equals(deviceStatusItem.getStatus())) {
            strDevice = getString(R.string.push_message_status_learning) + " (" + deviceName + ") ";
        } else {
            // Any other status, null included, falls back to the generic status text.
            strDevice = getString(R.string.push_message_status) + " (" + deviceName + ") ";
        }

        return strDevice;
    }

    private void showNotification (@NonNull DeviceStatusItem deviceStatusItem,  String deviceName, String deviceId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EXTRA_DEVICE_STATUS_ITEM", deviceStatusItem);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, and its extra is overwritten by the newest status item.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel with an id that already exists
        // does not add a second one, so repeating this for every message leaves a single channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "cyteriaHomeChannelId";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Cyteria HOME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This id must match the channel created above, or the notification is not posted on O and
        // later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "cyteriaHomeChannelId");
        notificationBuilder.setSmallIcon(R.drawable.support_icon);
        notificationBuilder.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.icon)).getBitmap());
        notificationBuilder.setContentTitle("Cyteria HOME");
        String strDevice = buildNotificationText(deviceStatusItem, deviceName);
        notificationBuilder.setContentText(strDevice);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(true);

        // Before O there are no channels, so the priority set here stands in for the channel
        // importance.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        Notification notification = notificationBuilder.build();
        // The id is the device id's hash, so a new status for the same device replaces that
        // device's earlier notification, while different devices each get their own.
        notificationManager.notify(deviceId.hashCode(), notification);
    }

    public static void setMessageFilter (MessageFilter messageFilter) {
        CompanionFirebaseMessagingService.messageFilter = messageFilter;
    }

    public static void removeTokenListener (TokenListener tokenListener) {
        tokenListeners.remove(tokenListener);
    }

    private boolean isLearningStatus(DeviceStatusItem deviceStatusItem) {
        // Both fields must match. Type status with status learning is suppressed, but type unpair
        // with status learning still raises a notification.
        return "status".equals(deviceStatusItem.getType()) && "learning".equals(deviceStatusItem.getStatus());
    }

    public static void addTokenListener (TokenListener tokenListener) {
        tokenListeners.add(tokenListener);
    }

    private boolean isTwilioMessage(Map<String, String> data) {
        Map<String, String> twilioDataFormat = new HashMap<>();

        // Copies the payload and checks only whether the key is present; the key's value is never
        // looked at.
        for (Map.Entry<String,String> entry : data.entrySet()) {
            twilioDataFormat.put(entry.getKey(), entry.getValue());
        }

        return twilioDataFormat.containsKey("twi_message_type");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {
        Log.d(logTag, "Received onMessageReceived()");
        Log.d(logTag, "Bundle data: " + remoteMessage.getData());
        Log.d(logTag, "From: " + remoteMessage.getFrom());

        // An empty data payload is dropped without any action.
        if (remoteMessage.getData().size() > 0) {
            if (isTwilioMessage(remoteMessage.getData())) {
                // This message (notification) came through Twilio
                Map<String, String> data = remoteMessage.getData();
                // This is to get logs from Twilio classes. Logs will be added to the debug level
                Voice.setLogLevel(LogLevel.DEBUG);
                // Both callbacks wrap their object in IncomingCallInvite and add it to the same
                // queue, so cancellations travel the same path as invites.
                Voice.handleMessage(this, data, new MessageListener() {
                    @Override
                    public void onCallInvite(@NonNull CallInvite callInvite) {
                        CompanionFirebaseMessagingService.this.callManager.enqueueInvite(new IncomingCallInvite(callInvite));
                    }
                    @Override
                    public void onCancelledCallInvite(@NonNull CancelledCallInvite cancelledCallInvite) {
                        CompanionFirebaseMessagingService.this.callManager.enqueueInvite(new IncomingCallInvite(cancelledCallInvite));
                    }
                });
            } else {
                // Every payload without the Twilio key is treated as a device status update.
                DeviceStatusItem deviceStatusItem = parseDeviceStatus(remoteMessage.getData());

                if (deviceStatusItem != null) {
                    boolean accepted = false;

                    // Without a filter, accepted stays false, and every non-learning status raises
                    // a notification.
                    if (messageFilter != null) {
                        accepted = messageFilter.accept(deviceStatusItem);
                    }

                    // Handle push notifications

                    if (!accepted && !isLearningStatus(deviceStatusItem)) {
                        // A notification is shown only when no filter claimed the status and it is
                        // not a learning status. For example, a filter that returns false for a
                        // monitoring update leads to a notification.
                        String name = deviceStatusItem.getDeviceName();
                        String deviceID = deviceStatusItem.getDeviceId();
                        showNotification(deviceStatusItem, name, deviceID);
                    }
                }
            }
        }
    }

    /**
     * Passes the refreshed token to every registered listener.
     */
    @Override
    public void onNewToken (String token) {
        Log.d(logTag, "Refreshed token: " + token);

        // Iterates a snapshot of the static set, so listeners added or removed meanwhile do not
        // disturb it.
        for (TokenListener listener : tokenListeners) {
            // Listeners are called one after another on the thread that delivers the token, and an
            // exception from one stops the rest.
            listener.onTokenRefreshed(token);
        }
    }
}
