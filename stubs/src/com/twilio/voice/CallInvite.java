// Stand-in for Twilio Voice's CallInvite: an incoming call that can be accepted or rejected once (Parcelable).
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Twilio, no server hears of an accept or reject: accept always returns a new Call, which
 * connects or fails on the main thread, and reject only records the answer.
 */
public class CallInvite implements Parcelable {
    /** Error codes of the failed accept: the caller hung up, or the invite was already answered. */
    private static final int ERROR_CANCELLED = 1;
    private static final int ERROR_ANSWERED = 2;

    private final String callSid;
    private final String from;
    private final String to;
    private final Map<String, String> customParameters;
    /** null while ringing, then "accepted" or "rejected". */
    private String answer;

    CallInvite(String callSid, String from, String to, Map<String, String> customParameters) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
        this.customParameters = customParameters;
    }

    public synchronized Call accept(Context context, @NonNull Call.Listener listener) {
        CallException failure = null;
        if (Voice.cancelledCallSids.contains(callSid)) {
            failure = new CallException(ERROR_CANCELLED, "The caller hung up");
        } else if (answer != null) {
            failure = new CallException(ERROR_ANSWERED, "The call was already " + answer);
        }
        answer = "accepted";
        Call call = new Call(callSid, from, to, listener);
        call.connect(failure);
        return call;
    }

    public synchronized void reject(Context context) {
        if (answer == null) {
            answer = "rejected";
        }
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(customParameters.size());
        for (Map.Entry<String, String> entry : customParameters.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(answer);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            String callSid = in.readString();
            String from = in.readString();
            String to = in.readString();
            Map<String, String> customParameters = new HashMap<>();
            for (int i = in.readInt(); i > 0; i--) {
                customParameters.put(in.readString(), in.readString());
            }
            CallInvite invite = new CallInvite(callSid, from, to, customParameters);
            invite.answer = in.readString();
            return invite;
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
