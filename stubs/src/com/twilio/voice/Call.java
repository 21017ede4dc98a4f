// Stand-in for Twilio Voice's Call: an accepted call in this process (no audio); its listener hears of each change on the main thread.
package com.twilio.voice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Unlike Twilio's Call, nothing here carries media: mute and hold only record flags, and this
 * class never calls onRinging.
 */
public class Call {
    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(@NonNull Call call, @NonNull CallException callException);

        void onRinging(@NonNull Call call);

        void onConnected(@NonNull Call call);

        void onDisconnected(@NonNull Call call, @Nullable CallException callException);
    }

    private final String sid;
    private final String from;
    private final String to;
    private final Listener listener;
    private State state = State.CONNECTING;
    private boolean muted;
    private boolean onHold;

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    /** Connects, or fails with the given error, unless the call was hung up first. */
    void connect(@Nullable CallException failure) {
        Voice.onMain(() -> {
            synchronized (this) {
                if (state != State.CONNECTING) {
                    return;
                }
                state = failure == null ? State.CONNECTED : State.DISCONNECTED;
            }
            if (failure == null) {
                listener.onConnected(this);
            } else {
                listener.onConnectFailure(this, failure);
            }
        });
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized void mute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void hold(boolean hold) {
        onHold = hold;
    }

    public synchronized boolean isOnHold() {
        return onHold;
    }

    public void disconnect() {
        synchronized (this) {
            if (state == State.DISCONNECTED) {
                return;
            }
            state = State.DISCONNECTED;
        }
        Voice.onMain(() -> listener.onDisconnected(this, null));
    }
}
