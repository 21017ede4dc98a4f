/*
 * Wraps either a pending or a cancelled voice call invite, so both kinds can travel through one
 * queue and one Intent extra. Each public constructor sets one of the two fields. The getters read
 * the cancelled invite first, then the pending one, and return null when neither is set.
 * Parcelling writes both fields, pending first, and the Parcel constructor reads them back in that
 * same order.
 */
package com.cyteria.home.companion.voip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;

import java.util.Map;

public class IncomingCallInvite implements Parcelable {
    private CallInvite callInvite;
    private CancelledCallInvite cancelledInvite;

    protected IncomingCallInvite(Parcel in) {
        this.callInvite = in.readParcelable(CallInvite.class.getClassLoader());
        this.cancelledInvite = in.readParcelable(CancelledCallInvite.class.getClassLoader());
    }

    public IncomingCallInvite(CallInvite callInvite) {
        this.callInvite = callInvite;
    }

    public IncomingCallInvite(CancelledCallInvite cancelledCallInvite) {
        this.cancelledInvite = cancelledCallInvite;
    }

    /**
     * Only a pending invite can be accepted; for a cancelled one this returns null and no call is
     * created.
     */
    public Call acceptInvite(Context context, Call.Listener listener) {
        return this.callInvite != null ? this.callInvite.accept(context, listener) : null;
    }

    public String getCallSid() {
        return this.cancelledInvite != null ? this.cancelledInvite.getCallSid() :
                this.callInvite != null ? this.callInvite.getCallSid() : null;
    }

    /**
     * Rejecting a cancelled invite does nothing.
     */
    public void rejectInvite(Context context) {
        if (this.callInvite != null) {
            this.callInvite.reject(context);
        }
    }

    public String getFrom() {
        return this.cancelledInvite != null ? this.cancelledInvite.getFrom() :
                this.callInvite != null ? this.callInvite.getFrom() : null;
    }

    public String getTo() {
        return this.cancelledInvite != null ? this.cancelledInvite.getTo() :
                this.callInvite != null ? this.callInvite.getTo() : null;
    }

    public static final Creator<IncomingCallInvite> CREATOR = new Creator<IncomingCallInvite>() {
        @Override
        public IncomingCallInvite createFromParcel(Parcel in) {
            return new IncomingCallInvite(in);
        }

        @Override
        public IncomingCallInvite[] newArray(int size) {
            return new IncomingCallInvite[size];
        }
    };

    // 0 while a pending invite is held, -1 for a cancelled one
    public int getInviteState() {
        return null != this.callInvite ? 0 : -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.callInvite, flags);
        dest.writeParcelable(this.cancelledInvite, flags);
    }

    /**
     * Custom parameters come only from a pending invite.
     */
    public Map<String, String> getCustomParameters() {
        return this.callInvite != null ? this.callInvite.getCustomParameters() : null;
    }
}
