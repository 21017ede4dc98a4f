// Stand-in for Twilio Voice's MessageListener: receives what Voice.handleMessage made of a push.
package com.twilio.voice;

import androidx.annotation.NonNull;

public interface MessageListener {
    void onCallInvite(@NonNull CallInvite callInvite);

    void onCancelledCallInvite(@NonNull CancelledCallInvite cancelledCallInvite);
}
