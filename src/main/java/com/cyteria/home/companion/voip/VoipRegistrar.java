/*
 * Keeps the device registered for incoming VoIP calls in step with the signed-in user. The
 * constructor subscribes to the user LiveData with no lifecycle owner, so every session change
 * reaches onChanged until dispose removes the subscription. A session with a token starts a
 * three-step chain: a VoIP access token from the companion API, then the FCM token, then
 * Voice.register with both. A null session, or one with no token, unregisters using the tokens
 * saved by the last such chain. The two tokens are the only shared state, and each registration
 * overwrites them.
 */
package com.cyteria.home.companion.voip;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.Function;

public class VoipRegistrar implements Observer<UserSession>{
    private final AuthRepository authStore;
    private final CompanionApi apiClient;
    /**
     * Set just before Voice.register and kept for the unregister call.
     */
    private String fcmToken;
    /**
     * Written from the API callback; unregistering needs it together with fcmToken.
     */
    public String accessToken;
    private final Context context;

    public VoipRegistrar(Context context, AuthRepository store, CompanionApi apiClient){
        this.context = context;
        this.apiClient = apiClient;
        this.authStore = store;

        // observeForever has no lifecycle owner, so the observer stays until dispose; a value the
        // LiveData already holds is delivered at once.
        authStore.getUserLiveData().observeForever(this);
    }

    private void unregisterVoip(Context context) {

        // Skipped when no registration chain has obtained both tokens; the tokens are not cleared
        // afterwards.
        if (accessToken != null && fcmToken != null) {
            Voice.unregister(context, accessToken, Voice.RegistrationChannel.FCM,
                    fcmToken, createUnregistrationListener());
        }
    }

    private void registerWithToken(final Context context, UserSession session){
        // A null session does nothing here, so register(null) has no effect.
        if(session != null){
            Log.i("Voip", "idToken received");
            apiClient.generateVoipToken(session.getUid(), session.getToken())
                    .then(new Function<String, Object>() {
                        @Override
                        public Object invoke(final String accessToken) {
                            // Stored on the outer object, because the callback parameter hides the
                            // field of the same name.
                            VoipRegistrar.this.accessToken = accessToken;
                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    fcmToken = instanceIdResult.getToken();
                                    Log.i("Voip", "Registering with FCM");
                                    // Registers with the token just received rather than the
                                    // field, though both hold the same value at this point.
                                    Voice.register(context, VoipRegistrar.this.accessToken, Voice.RegistrationChannel.FCM, instanceIdResult.getToken(), createRegistrationListener());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception error) {
                                    // Registration waits for the next session or push token.
                                    Log.e("Voip", "Failed to get FCM token", error);
                                }
                            });
                            return null;
                        }
                    })
                    .exceptionally(new Function<Throwable, Object>() {
                        @Override
                        public Object invoke(Throwable error) {
                            // No retry follows; the next session or push token registers again.
                            Log.e("Voip", "Failed to get voip token", error);
                            return null;
                        }
                    });
        }
    }

    /**
     * Static because it uses no instance state; both outcomes are only logged, so nothing here
     * retries a failed registration.
     */
    private static RegistrationListener createRegistrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(@NonNull String accessToken, @NonNull String fcmToken) {
                Log.i("onRegistered", "Registered for incoming calls");
            }

            @Override
            public void onError(@NonNull RegistrationException error, @NonNull String accessToken, @NonNull String fcmToken) {
                Log.i("onError", "RegistrationException e: " + error);
            }
        };
    }

    private UnregistrationListener createUnregistrationListener()
    {
        return new UnregistrationListener()
        {
            @Override
            public void onUnregistered(@NonNull String accessToken, @NonNull String fcmToken)
            {
                Log.i("onUnregistered", "onUnregistered");
            }

            @Override
            public void onError(@NonNull RegistrationException error, @NonNull String accessToken, @NonNull String fcmToken)
            {
                Log.i("Unregister onError", "RegistrationException e: " + error);
            }
        };
    }

    public void dispose(){
        authStore.getUserLiveData().removeObserver(this);
    }

    /**
     * Unlike onTokenChanged, this does not check the session's token and never unregisters.
     */
    public void register(@Nullable UserSession session){
        registerWithToken(context, session);
    }

    public void onTokenChanged(@Nullable UserSession sessionToken){
        // Example: signing out delivers null and unregisters; a session whose token is null also
        // unregisters, even if it has a user id.
        if(sessionToken != null && sessionToken.getToken() != null){
            this.registerWithToken(context, sessionToken);
        }else{
            this.unregisterVoip(context);
        }
    }

    @Override
    public void onChanged(@Nullable UserSession session) {
        this.onTokenChanged(session);
    }
}
