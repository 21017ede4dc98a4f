/*
 * Drives one incoming VoIP call from invite to hang-up and reports each user action and call event
 * to analytics. The caller accepts or declines the invite it holds. Accepting hands a
 * Call.Listener to the invite; its callbacks take audio focus on connect, release it on failure or
 * disconnect, clear the call and pass the outcome to an optional CallEventListener. Two pieces of
 * state change over a call: callInfo, the invite, until decline or disconnect clears it, and call,
 * from accept until end, failure or disconnect. Mute and hold act on the live call and read both.
 */
package com.cyteria.home.companion.voip;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.analytics.AnalyticsEvent.EventBuilder;
import com.cyteria.home.companion.model.LabeledValue;

import java.util.Locale;
import java.util.Map;

public class VoipCallController {
    private static final String TAG = "VoipCallController";

    //External Dependencies
    @NonNull
    private final Context context;
    @Nullable
    private IncomingCallInvite callInfo;
    /**
     * Set by acceptCall and onConnected, and cleared by endCall, connect failure and disconnect;
     * mute and hold use it directly.
     */
    private Call call;

    @SuppressWarnings("FieldCanBeLocal")
    private Map<String, String> customParameters;
    @NonNull
    private final AudioManager audioManager;
    /**
     * Mode saved by setAudioFocus(true) and restored by setAudioFocus(false).
     */
    private int previousAudioMode = -2;
    /** The focus request of API 26 and later, kept so that the same request is abandoned. */
    @Nullable
    private AudioFocusRequest focusRequest;
    @Nullable
    private CallEventListener listener;
    private AnalyticsTracker analytics;
    /**
     * Copied from the invite at construction, so it is still available after callInfo is cleared
     * on decline or disconnect.
     */
    private String callFrom;

    /**
     * Wall-clock milliseconds taken in onConnected; zero until the call connects.
     */
    private long callStartTime;

    public VoipCallController(@NonNull Context context, @Nullable IncomingCallInvite invite, AnalyticsTracker analyticsTracker) {
        this.context = context;
        this.callInfo = invite;
        // The invite's parameters and caller are read at once, so a null invite throws here.
        this.customParameters =  callInfo.getCustomParameters();
        this.listener = null;
        this.analytics = analyticsTracker;
        this.callFrom = invite.getFrom();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With true it saves the current mode, requests transient focus and enters communication mode;
     * with false it undoes both. Only the call listener calls it, so focus follows connect and
     * disconnect, not accept.
     */
    private void setAudioFocus(boolean setFocus) {
        Log.d("setAudioFocus", "setFocus = " + setFocus);
        if (audioManager != null) {
            if (setFocus) {
                previousAudioMode = audioManager.getMode();

                // Request transient audio focus for voice communication.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    focusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(playbackAttributes)
                                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                        @Override
                                        public void onAudioFocusChange(int i) {

                                        }
                                    })
                                    .setAcceptsDelayedFocusGain(true)
                                    .build();
                    // The result is ignored, so the mode switch below happens whether focus was
                    // granted, delayed or refused.
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                // Keep the device in communication mode while the call is active.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(previousAudioMode);
                // Devices before API 26, or a release with no stored request, fall back to the
                // older API with the same null listener used when requesting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        }
    }

    @NonNull
    private Call.Listener createCallListener() {
        return new Call.Listener() {
            @Override
            public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
                setAudioFocus(false);
                Log.d(TAG, "Connect failure");
                // Qualified because the callback's parameter is also named call; this clears the
                // controller's field.
                VoipCallController.this.call = null;

                // Formatted with the default locale, so %d may print non-ASCII digits in some
                // locales. Example: code 20 with message Timeout gives "Call ErrorObject: 20,
                // Timeout".
                String errorMessage = String.format(Locale.getDefault(),
                        "Call ErrorObject: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e(TAG, errorMessage);

                EventBuilder eventBuilder = new EventBuilder();
                eventBuilder.setName("onCallFailure");
                eventBuilder.putParam("extraIncomingCallSid", call.getSid());
                eventBuilder.putParam("extraIncomingCallFrom", call.getFrom());
                eventBuilder.putParam("extraIncomingCallTo", call.getTo());
                eventBuilder.putParam("extraIncomingCallState", call.getState());
                eventBuilder.putParam("extraCallError", errorMessage);
                analytics.logEvent(eventBuilder.build());

                if (listener != null) {
                    // The listener gets the error message paired with its numeric code.
                    listener.onFailure(new LabeledValue(error.getMessage(), error.getErrorCode()));
                }
            }

            @Override
            public void onRinging(@NonNull Call call) {
            }

            @Override
            public void onConnected(@NonNull Call activeCall) {
                // Focus is taken only once the call connects, not at accept.
                setAudioFocus(true);
                Log.d(TAG, "Connected");
                // Replaces the Call returned by acceptInvite with the one reported as connected.
                call = activeCall;

                callStartTime = System.currentTimeMillis();

                EventBuilder eventBuilder = new EventBuilder();
                eventBuilder.setName("onCallConnected");
                eventBuilder.putParam("extraIncomingCallSid", activeCall.getSid());
                eventBuilder.putParam("extraIncomingCallFrom", activeCall.getFrom());
                eventBuilder.putParam("extraIncomingCallTo", activeCall.getTo());
                eventBuilder.putParam("extraIncomingCallState", activeCall.getState());
                analytics.logEvent(eventBuilder.build());

                if (listener != null) {
                    listener.onConnected(callStartTime);
                }
            }

            @Override
            public void onDisconnected(@NonNull Call disconnectedCall, CallException error) {
                setAudioFocus(false);
                Log.d(TAG, "Disconnected");
                VoipCallController.this.call = null;
                // Clearing the invite makes getCallState return -1 and leaves later speaker events
                // without call parameters.
                callInfo = null;

                EventBuilder eventBuilder = new EventBuilder();
                eventBuilder.setName("onCallDisconnected");
                eventBuilder.putParam("extraIncomingCallSid", disconnectedCall.getSid());
                eventBuilder.putParam("extraIncomingCallFrom", disconnectedCall.getFrom());
                eventBuilder.putParam("extraIncomingCallTo", disconnectedCall.getTo());
                eventBuilder.putParam("extraIncomingCallState", disconnectedCall.getState());
                // With a null error, the event carries no error field.
                if(error != null){
                    String errorMessage = String.format(Locale.getDefault(),
                            "Call ErrorObject: %d, %s", error.getErrorCode(), error.getMessage());
                    Log.e(TAG, errorMessage);
                    eventBuilder.putParam("extraCallError", errorMessage);
                }
                analytics.logEvent(eventBuilder.build());

                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        };
    }

    /**
     * No call counts as DISCONNECTED, so isCallActive is false before accept and after end.
     */
    private Call.State getTwilioCallState(){
        Call.State state = Call.State.DISCONNECTED;
        if (call != null) {
            state = call.getState();
        }
        return state;
    }

    /**
     * Returns 1 while any Call object is held, which starts at acceptCall rather than at connect;
     * otherwise it returns the invite's own state, or -1 once the invite is cleared. Example:
     * right after acceptCall it returns 1; if the connect then fails, onConnectFailure nulls call
     * and the method falls back to the invite's state.
     */
    public int getCallState() {
        if (call != null) {
            return 1;
        }

        if (callInfo != null) {
            return callInfo.getInviteState();
        } else {
            return -1;
        }
    }

    public void setCallEventListener(@Nullable CallEventListener listener) {
        this.listener = listener;
    }

    public void setSpeakerphoneOn(boolean isSpeaker) {
        if (audioManager != null) {
            // The speaker switches whatever the call state; the event records the state read back
            // from AudioManager.
            audioManager.setSpeakerphoneOn(isSpeaker);

            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.setName("onUserToggledSpeakerButton");
            // After disconnect or decline has cleared the invite, the event has no call parameters.
            if (callInfo != null) {
                eventBuilder.putParam("extraIncomingCallSid", callInfo.getCallSid());
                eventBuilder.putParam("extraIncomingCallFrom", callInfo.getFrom());
                eventBuilder.putParam("extraIncomingCallTo", callInfo.getTo());
                eventBuilder.putParam("extraIncomingCallState", callInfo.getInviteState());
            }
            eventBuilder.putParam("extraIsCallOnSpeaker", this.audioManager.isSpeakerphoneOn());
            analytics.logEvent(eventBuilder.build());
        }
    }

    /**
     * Drops the invite without rejecting it, unlike declineCall.
     */
    public void clearCallInfo() {
        callInfo = null;
    }

    /** this method should only be called while a call is connected */
    public void setHold(boolean hold) {
        call.hold(hold);

        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.setName("onUserToggledHoldButton");
        eventBuilder.putParam("extraIncomingCallSid", callInfo.getCallSid());
        eventBuilder.putParam("extraIncomingCallFrom", callInfo.getFrom());
        eventBuilder.putParam("extraIncomingCallTo", callInfo.getTo());
        eventBuilder.putParam("extraIncomingCallState", callInfo.getInviteState());
        // Reads the hold state back from the call, so the event logs the state the call now
        // reports.
        eventBuilder.putParam("extraIsCallOnHold", call.isOnHold());
        analytics.logEvent(eventBuilder.build());
    }

    public void acceptCall() {
        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.setName("onUserAcceptedCall");
        if (callInfo != null) {
            // Assigning here lets getCallState report 1 and lets endCall disconnect while the call
            // is still connecting.
            call = callInfo.acceptInvite(context, createCallListener());
            eventBuilder.putParam("extraIncomingCallSid", callInfo.getCallSid());
            eventBuilder.putParam("extraIncomingCallFrom", callInfo.getFrom());
            eventBuilder.putParam("extraIncomingCallTo", callInfo.getTo());
            eventBuilder.putParam("extraIncomingCallState", call.getState());
        }
        // Logged even when no invite is held, and then without call parameters.
        analytics.logEvent(eventBuilder.build());
    }

    /**
     * Like setHold, this needs a live call and an invite, since both are dereferenced without
     * checks.
     */
    public void setMuted(boolean isMuted) {
        call.mute(isMuted);

        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.setName("onUserToggledMuteButton");
        eventBuilder.putParam("extraIncomingCallSid", callInfo.getCallSid());
        eventBuilder.putParam("extraIncomingCallFrom", callInfo.getFrom());
        eventBuilder.putParam("extraIncomingCallTo", callInfo.getTo());
        eventBuilder.putParam("extraIncomingCallState", callInfo.getInviteState());
        eventBuilder.putParam("extraIsCallMuted", call.isMuted());
        analytics.logEvent(eventBuilder.build());
    }

    public void declineCall() {
        // Rejects only an invite that is held; the event is still logged, and callInfo is cleared
        // last so the event can read it.
        if (callInfo != null) {
            callInfo.rejectInvite(context);
        }

        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.setName("onUserDeclinedCall");
        if (callInfo != null) {
            eventBuilder.putParam("extraIncomingCallSid", callInfo.getCallSid());
            eventBuilder.putParam("extraIncomingCallFrom", callInfo.getFrom());
            eventBuilder.putParam("extraIncomingCallTo", callInfo.getTo());
            eventBuilder.putParam("extraIncomingCallState", callInfo.getInviteState());
        }
        analytics.logEvent(eventBuilder.build());
        callInfo = null;
    }

    public void endCall() {
        // Does nothing without a call. The event is built before disconnect so it records the
        // call's state from before the hang-up.
        if (call != null) {
            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.setName("onUserEndedActiveCall");
            eventBuilder.putParam("extraIncomingCallSid", call.getSid());
            eventBuilder.putParam("extraIncomingCallFrom", call.getFrom());
            eventBuilder.putParam("extraIncomingCallTo", call.getTo());
            eventBuilder.putParam("extraIncomingCallState", call.getState());
            analytics.logEvent(eventBuilder.build());
            call.disconnect();
            call = null;
        }
    }

    public String getCallFrom() {
        return callFrom;
    }

    public String getCurrentFrom() {
        // Returns the four-character string "null" when no invite is held, unlike getCallSid,
        // which returns a real null.
        return callInfo != null ? callInfo.getFrom() : "null";
    }

    @Nullable
    public IncomingCallInvite getCallInfo() {
        return this.callInfo;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public boolean isCallActive() {
        Call.State state = getTwilioCallState();
        // CONNECTING counts too, so a call that is still being set up is reported as active.
        return (state.equals(Call.State.CONNECTED) || state.equals((Call.State.CONNECTING)));
    }

    public boolean isTestCall() {
        // Boolean.valueOf never throws and gives true only for "true" in any letter case; a
        // missing key or any other text gives false.
        if (customParameters != null && customParameters.containsKey("testCall")) {
            String testCall = customParameters.get("testCall");
            try {
                return Boolean.valueOf(testCall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;

    }

    public String getCallSid() {
        return (callInfo != null) ? callInfo.getCallSid() : null;
    }

    /**
     * Notified from the call listener; onConnected gets the start time in epoch milliseconds.
     */
    public interface CallEventListener {
        void onConnected(long callStartTime);
        void onDisconnected();
        void onFailure(LabeledValue pair);
    }
}
