// Stand-in for Twilio Voice's UnregistrationListener: the answer to Voice.unregister.
package com.twilio.voice;

import androidx.annotation.NonNull;

public interface UnregistrationListener {
    void onUnregistered(@NonNull String accessToken, @NonNull String fcmToken);

    void onError(@NonNull RegistrationException registrationException, @NonNull String accessToken, @NonNull String fcmToken);
}
