/*
 * Runs one incoming voice call at a time as a foreground service. Invites arrive as
 * ACTION_HANDLE_INVITE start intents, and the notification's Accept and Decline buttons send
 * ACTION_ACCEPT_INVITE and ACTION_DECLINE_INVITE back to this service; bound clients drive the
 * call through IncomingCallBinder. The current call lives in callSession, a VoipCallController
 * that reports through onConnected, onDisconnected and onFailure. Those callbacks and the cancel
 * path refresh IncomingCallActivity, clear the session and call stopIfIdle, which stops the
 * service a second after the call is gone. remoteName caches the caller's fetched display name for
 * the notification.
 */
package com.cyteria.home.companion.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.model.LabeledValue;
import com.cyteria.home.companion.presentation.calls.IncomingCallActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallService extends Service implements VoipCallController.CallEventListener {
    /**
     * Every startForeground call reuses this id, so each update replaces the one call
     * notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 54;
    /**
     * The Decline and Accept service PendingIntents use separate request codes.
     */
    private static final int CALL_PERMISSION_REJECT_REQUEST_ID = 60;
    private static final int CALL_PERMISSION_ACCEPT_REQUEST_ID = 61;
    private static final String ONGOING_CALL_NOTIFICATION_CHANNEL_ID = "cyteriaHomeOngoingCallChannelId";
    private static final String ACTION_HANDLE_INVITE = "ACTION_HANDLE_INVITE";
    private static final String ACTION_ACCEPT_INVITE = "ACTION_ACCEPT_INVITE";
    private static final String ACTION_DECLINE_INVITE = "ACTION_DECLINE_INVITE";

    /**
     * Null when no call is handled; handleInvite sets it for a pending invite, and it is cleared
     * on disconnect, on failure and in onDestroy. endCall, setOnHold, setSpeakerEnabled and
     * setMuted assume it is non-null, and the binder checks it before calling them.
     */
    private VoipCallController callSession;

    /**
     * Refreshed from FirebaseAuth on every start command; the name lookups and the activity's USER
     * extra use it.
     */
    @Nullable
    private FirebaseUser currentUser;

    /**
     * Proximity wake lock, null where unsupported; held from connection until the service is
     * destroyed.
     */
    private PowerManager.WakeLock wakeLock;

    private CallSoundPlayer ringtonePlayer;

    private AnalyticsTracker analytics;

    /**
     * The caller's display name once fetched; until then the notification shows the stripped
     * device id.
     */
    private String remoteName;
    private DeviceRepository callRepository;

    private IncomingCallBinder binder;

    private Timer stopTimer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = new AnalyticsTracker(this);
        ringtonePlayer = new CallSoundPlayer(this);
        binder = new IncomingCallBinder();

        wakeLock = createWakeLock();

        // Without an application context the repository stays null and name lookups are skipped:
        // the notification keeps the device id and missed calls are shown as "Device".
        if (getApplicationContext() != null) {
            CyteriaHomeCompanionApplication companionApplication
                    = (CyteriaHomeCompanionApplication) getApplicationContext();

            callRepository = companionApplication.getDeviceRepository();
        }
    }

    @Override
    public void onDestroy() {
        // The wake lock is released only here, so it stays held for as long as the service lives
        // after a connection.
        ringtonePlayer.release();

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        callSession = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While signed out, or for an intent with no action, nothing is handled and the default
        // Service result is returned.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (intent != null && intent.getAction() != null && currentUser != null) {
            switch (intent.getAction()) {
                case ACTION_HANDLE_INVITE:
                    handleInvite((IncomingCallInvite) intent.getParcelableExtra("CALL_INVITE"));
                    break;
                case ACTION_ACCEPT_INVITE:
                    acceptCall();
                    break;
                case ACTION_DECLINE_INVITE:
                    declineCall();
                    break;
                default:
                    break;
            }
            // Handled commands are not redelivered if the system kills the service.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Detaches the listener first so that ending an active call does not call back into this
     * service. With no active call, it stops the service after one second; the non-null stopTimer
     * makes repeat calls schedule only once, and a new call cancels it.
     */
    private void stopIfIdle() {
        if (callSession != null) {
            callSession.setCallEventListener(null);
        }

        if (callSession != null && callSession.isCallActive()) {
            callSession.endCall();
        } else if (stopTimer == null) {
            stopTimer = new Timer();
            stopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopForeground(true);
                    stopSelf();
                }
            }, 1000);
        }
    }

    private void showCallEndedScreen() {
        // State -1 and a zero start time tell the activity there is no call; no call id or user is
        // sent.
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.putExtra("EXTRA_STATE", -1);
        intent.putExtra("CALL_START", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * True only while the session still refers to the cancelled invite and the call has not been
     * answered; a cancel that arrives after the answer is ignored.
     */
    private boolean isRingingInvite(IncomingCallInvite cancelledInvite) {
        return (callSession != null && callSession.getCallInfo() != null
                && callSession.getCallInfo().getCallSid().equals(cancelledInvite.getCallSid())
                && !callSession.isCallActive());
    }

    private void handleInvite(IncomingCallInvite newInvite) {
        // A pending invite starts a call only when none is in progress; an invite that arrives
        // during a call is rejected at once, so the service never holds two sessions.
        if (newInvite.getInviteState() == 0) {
            if (callSession == null) {
                // A stop scheduled when the last call ended must not end this one.
                if (stopTimer != null) {
                    stopTimer.cancel();
                    stopTimer = null;
                }
                callSession = new VoipCallController(this, newInvite, analytics);
                callSession.setCallEventListener(this);

                // Rings, logs, raises the notification (with Accept and Decline while the
                // controller reports state 0) and then shows the call screen.
                ringtonePlayer.playIncoming();

                reportIncomingCallEvent();

                updateForegroundNotification();

                startCallActivity(null);
            } else {
                newInvite.rejectInvite(this);
            }
        } else if (newInvite.getInviteState() == -1) {
            // A cancellation is honoured only for the invite now ringing; cancels for other calls
            // or for an answered call are dropped.
            if (callSession != null && isRingingInvite(newInvite)) {
                ringtonePlayer.stopIncoming();
                // Logged before clearCallInfo below, because the event reads the call info's
                // recipient.
                reportMissedCallEvent();

                // The call info is cleared before the activity is started, so that isRingingInvite
                // is false for any later cancel of the same invite.
                callSession.clearCallInfo();

                startCallActivity(null);

                // A recorded start time means the call had connected, so no missed-call
                // notification is shown; otherwise the caller's name is looked up and the call
                // reported missed before stopping.
                if (callSession.getCallStartTime() > 0) {
                    stopIfIdle();
                } else {
                    notifyMissedCallAndStop();
                }
            }
        }
    }

    private void acceptCall() {
        // Replaces the notification with one without buttons and silences the ringtone; with no
        // session nothing more happens.
        showOngoingCallNotification(false);
        ringtonePlayer.stopIncoming();

        if (callSession != null) {
            callSession.acceptCall();
        }
    }

    private void declineCall() {
        showOngoingCallNotification(false);
        ringtonePlayer.stopIncoming();

        // A decline intent that arrives after the session is cleared has no call to reject; the
        // screen is still closed and the service stopped.
        if (callSession != null) {
            callSession.declineCall();
        }

        startCallActivity(null);

        stopIfIdle();
    }

    private void endCall() {
        callSession.endCall();
    }

    private void reportIncomingCallEvent() {
        AnalyticsEvent.EventBuilder eventBuilder = new AnalyticsEvent.EventBuilder();

        eventBuilder.setName("onGotIncomingCall");
        // Runs right after the controller is built, so the session and its call info are present.
        eventBuilder.putParam("extraIncomingCallSid", callSession.getCallSid());
        eventBuilder.putParam("extraIncomingCallFrom", getClientIdentity());
        eventBuilder.putParam("extraIncomingCallTo", callSession.getCallInfo().getTo());
        eventBuilder.putParam("extraIncomingCallState", 0);

        analytics.logEvent(eventBuilder.build());
    }

    private void setOnHold(boolean hold) {
        callSession.setHold(hold);
    }

    private void setSpeakerEnabled(boolean onSpeaker) {
        callSession.setSpeakerphoneOn(onSpeaker);
    }

    private void setMuted(boolean muted) {
        callSession.setMuted(muted);
    }

    private void showOngoingCallNotification(boolean isIncoming) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = buildCallActivityIntent(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each refresh rewrite the extras of the
        // same content PendingIntent, so a tap opens the screen with the latest call state.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so repeating it on every
            // refresh only keeps it present.
            NotificationChannel notificationChannel = new NotificationChannel(ONGOING_CALL_NOTIFICATION_CHANNEL_ID,
                    "Cyteria HOME", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ONGOING_CALL_NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.support_icon);
        notificationBuilder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap());
        notificationBuilder.setContentTitle("Cyteria HOME");
        notificationBuilder.setContentText(buildNotificationText(remoteName == null ? getClientIdentity() : remoteName));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        // Buttons are added only for a ringing call; their intents return to onStartCommand as the
        // decline and accept actions.
        if (isIncoming) {
            Intent rejectIntent = new Intent(this, getClass());
            rejectIntent.setAction(ACTION_DECLINE_INVITE);
            PendingIntent rejectPendingIntent = PendingIntent.getService(this, CALL_PERMISSION_REJECT_REQUEST_ID, rejectIntent, 0);
            notificationBuilder.addAction(R.drawable.decline_icon32, "Decline", rejectPendingIntent);

            Intent acceptIntent = new Intent(this, getClass());
            acceptIntent.setAction(ACTION_ACCEPT_INVITE);
            PendingIntent acceptPendingIntent = PendingIntent.getService(this, CALL_PERMISSION_ACCEPT_REQUEST_ID, acceptIntent, 0);
            notificationBuilder.addAction(R.drawable.accept_icon32, "Accept", acceptPendingIntent);
        }

        // Before notification channels, priority decides how prominently the notification is
        // shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());

        // get remote name, while we display the minimal notification
        if (remoteName == null) {
            fetchRemoteName();
        }
    }

    private void fetchRemoteName() {
        String from = getClientIdentity();

        // Skipped without a repository or a caller id; the notification then keeps the device id.
        if (callRepository != null && from != null) {
            currentUser.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                        final LiveData<Result<DeviceInfo>> data
                                = callRepository.requestDevice(currentUser.getUid(), task.getResult().getToken(), from);

                        data.observeForever(new Observer<Result<DeviceInfo>>() {
                            @Override
                            public void onChanged(Result<DeviceInfo> deviceInfoResult) {
                                data.removeObserver(this);
                                // The name is applied only while a call is still handled, since
                                // the lookup can finish after the call ends. The refresh that
                                // follows does not fetch again, because remoteName is then set.
                                if (callSession != null && deviceInfoResult != null
                                        && deviceInfoResult.getValue() != null && deviceInfoResult.getValue().getDisplayName() != null) {
                                    remoteName = deviceInfoResult.getValue().getDisplayName();

                                    updateForegroundNotification();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateForegroundNotification() {
        showOngoingCallNotification(callSession.getCallState() == 0);
    }

    private String buildNotificationText(String fromIdentity) {
        // A null identity becomes an empty string in the formatted text.
        return getString(com.cyteria.home.companion.R.string.incoming_call_prefix, fromIdentity == null ? "" : fromIdentity);
    }

    private void startCallActivity(LabeledValue error) {
        startActivity(buildCallActivityIntent(error));
    }

    private Intent buildCallActivityIntent(LabeledValue error) {
        Intent intent = new Intent(this, IncomingCallActivity.class);

        // Without a session only DEVICE_ID and USER are set, and DEVICE_ID is then null, because
        // the identity comes from the session.
        if (callSession != null) {
            intent.putExtra("EXTRA_STATE", callSession.getCallState());
            intent.putExtra("CALL_ID", callSession.getCallSid());
            intent.putExtra("CALL_START", callSession.getCallStartTime());
            intent.putExtra("TEST_CALL", callSession.isTestCall());
        }

        intent.putExtra("DEVICE_ID", getClientIdentity());
        intent.putExtra("USER", currentUser);

        if (error != null) {
            intent.putExtra("ERROR", error);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    private void reportMissedCallEvent() {
        String missedCallTime = formatTime(System.currentTimeMillis());

        AnalyticsEvent.EventBuilder eventBuilder = new AnalyticsEvent.EventBuilder();

        eventBuilder.setName("onMissedCall");
        eventBuilder.putParam("extraIncomingCallSid", callSession.getCallSid());
        eventBuilder.putParam("extraIncomingCallTo", callSession.getCallInfo().getTo());
        eventBuilder.putParam("extraIncomingCallFrom", getClientIdentity());
        eventBuilder.putParam("extraMissedCallTime", missedCallTime);
        eventBuilder.putParam("extraIncomingCallState", -1);

        analytics.logEvent(eventBuilder.build());
    }

    private void notifyMissedCall(String name) {
        new MissedCallNotifier().showMissedCallNotification(this, name);
    }

    private void notifyMissedCallAndStop() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final String clientId = getClientIdentity();

        // Every branch shows a missed-call notification, named or "Device", and then calls
        // stopIfIdle, so the stop follows the notification.
        if (callRepository != null && user != null && clientId != null) {
            user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                        final LiveData<Result<DeviceInfo>> data
                                = callRepository.requestDevice(user.getUid(), task.getResult().getToken(), clientId);

                        data.observeForever(new Observer<Result<DeviceInfo>>() {
                            @Override
                            public void onChanged(Result<DeviceInfo> deviceInfoResult) {
                                data.removeObserver(this);
                                if (deviceInfoResult != null && deviceInfoResult.getValue() != null
                                        && deviceInfoResult.getValue().getDisplayName() != null) {
                                    notifyMissedCall(deviceInfoResult.getValue().getDisplayName());
                                } else {
                                    notifyMissedCall("Device");
                                }

                                stopIfIdle();
                            }
                        });
                    } else {
                        notifyMissedCall("Device");
                        stopIfIdle();
                    }
                }
            });
        } else {
            notifyMissedCall("Device");
            stopIfIdle();
        }
    }

    private String formatTime(long callTime) {
        Date date = new Date(callTime);
        // Local time in the default locale, 24-hour form with seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return dateFormat.format(date);
    }

    private PowerManager.WakeLock createWakeLock() {
        PowerManager.WakeLock wakeLock = null;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Null before Lollipop or when proximity locks are unsupported; every user checks for
        // null.
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        getClass().getSimpleName());
                // Not reference counted, so the single release in onDestroy frees it.
                wakeLock.setReferenceCounted(false);
            }
        }

        return wakeLock;
    }

    @Nullable
    private String getClientIdentity() {
        // Strips the "client:" prefix, so "client:abc" becomes "abc"; null when there is no
        // session or sender.
        String callFrom = callSession != null && callSession.getCallFrom() != null ?
                callSession.getCallFrom() : null;
        if (callFrom != null) {
            callFrom = callFrom.replace("client:", "");
        }
        return callFrom;
    }

    @Override
    public void onConnected(long callTime) {
        // Refreshes the notification for the connected state, shows the call screen and takes the
        // proximity lock so the screen turns off against the ear.
        updateForegroundNotification();
        startCallActivity(null);

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDisconnected() {
        ringtonePlayer.playDisconnect();
        // The screen is updated while callSession still holds the final call state; clearing the
        // session first would send the intent without call extras. With the session null,
        // stopIfIdle only schedules the stop.
        startCallActivity(null);

        callSession = null;

        stopIfIdle();
    }

    @Override
    public void onFailure(LabeledValue error) {
        // Same order as onDisconnected, with the error passed to the screen as the ERROR extra.
        startCallActivity(error);

        callSession = null;

        stopIfIdle();
    }

    public class IncomingCallBinder extends Binder {
        public void acceptCall() {
            IncomingCallService.this.acceptCall();
        }

        /**
         * Ends a connected call or declines a ringing one; with no session it only shows the
         * ended-call screen.
         */
        public void endOrRejectCall() {
            if (callSession != null) {
                if (callSession.isCallActive()) {
                    IncomingCallService.this.endCall();
                } else {
                    IncomingCallService.this.declineCall();
                }
            } else {
                IncomingCallService.this.showCallEndedScreen();
            }
        }

        /**
         * Hold, speaker and mute are applied only to a connected call.
         */
        public void setOnHold(boolean hold) {
            if (callSession != null && callSession.isCallActive()) {
                IncomingCallService.this.setOnHold(hold);
            }
        }

        public void setSpeaker(boolean onSpeaker) {
            if (callSession != null && callSession.isCallActive()) {
                IncomingCallService.this.setSpeakerEnabled(onSpeaker);
            }
        }

        public void setMutedState(boolean muted) {
            if (callSession != null && callSession.isCallActive()) {
                IncomingCallService.this.setMuted(muted);
            }
        }

        /**
         * Unlike the checks above, this counts a session in any controller state except -1.
         */
        public boolean isCallActive() {
            return callSession != null && callSession.getCallState() != -1;
        }

        public void showCallActivity() {
            IncomingCallService.this.startCallActivity(null);
        }
    }
}
