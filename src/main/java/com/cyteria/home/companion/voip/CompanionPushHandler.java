/*
 * Bridges Firebase push traffic into the app. On construction it registers itself as the messaging
 * service's message filter and as a token listener, and unregisterListeners detaches it. Push
 * messages that carry a status, or an unpair request for the signed-in user, are posted to a
 * LiveData that the UI observes through getPushResult; manualUnpair posts a locally built item the
 * same way. Token refreshes store the new push token in the user profile and register for VoIP
 * again.
 */
package com.cyteria.home.companion.voip;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.cache.DeviceStatusItem;
import com.cyteria.home.companion.cache.ItemCache;

public class CompanionPushHandler implements CompanionFirebaseMessagingService.MessageFilter,
        CompanionFirebaseMessagingService.TokenListener {

    private AuthRepository accountStore;
    private DeviceRepository pairingRepository;
    private AnalyticsTracker analytics;
    private ItemCache pairedDeviceStore;
    private DeviceCache deviceCache;
    /**
     * Written with postValue, so observers receive values on the main thread, and a second post
     * made before delivery can replace the first.
     */
    private MutableLiveData<DeviceStatusItem> pushResult;
    private VoipRegistrar voipRegistrar;
    private com.cyteria.home.companion.account.AuthRepository accountRepository;

    public CompanionPushHandler(AuthRepository accountStore, VoipRegistrar voipRegistrar, com.cyteria.home.companion.account.AuthRepository accountRepository,
                                DeviceRepository pairingRepository,
                                AnalyticsTracker analytics, ItemCache pairedDeviceStore,
                                DeviceCache deviceCache) {
        super();

        this.accountStore = accountStore;
        this.accountRepository = accountRepository;
        this.voipRegistrar = voipRegistrar;
        this.pairingRepository = pairingRepository;
        this.analytics = analytics;
        this.pairedDeviceStore = pairedDeviceStore;
        this.deviceCache = deviceCache;

        pushResult = new MutableLiveData<>();

        CompanionFirebaseMessagingService.setMessageFilter(this);
        CompanionFirebaseMessagingService.addTokenListener(this);
    }

    public LiveData<DeviceStatusItem> getPushResult() {
        return pushResult;
    }

    @Override
    public void onTokenRefreshed(String token) {
        // Does nothing without a signed-in session; the profile update and the VoIP registration
        // both use the current session value.
        if (accountStore != null) {
            LiveData<UserSession> liveData = accountStore.getUserLiveData();

            if (liveData.getValue() != null) {
                accountRepository.updateProfile(liveData.getValue(),
                        new UserProfile.UserProfileBuilder().withPushToken(token).build());

                voipRegistrar.register(liveData.getValue());
            }
        }
    }

    @Override
    public boolean accept(DeviceStatusItem value) {
        // A message with neither field is declined without logging or analytics.
        if (value.getStatus() == null && value.getType() == null) {
            return false;
        }

        Log.i(getClass().getSimpleName(), "message status: " + value.getStatus()
                + ", message type: " + value.getType());

        AnalyticsEvent.EventBuilder eventBuilder = new AnalyticsEvent.EventBuilder();
        eventBuilder.setName("onGotPushNotification");

        if (value.getStatus() != null) {
            eventBuilder.putParam("extraPushMessage", value.getStatus());

            // This status object is built but never posted. A missing or non-numeric timestamp
            // leaves its time unset, and the message is still posted and logged.
            DeviceStatus status = new DeviceStatus();
            status.setStatus(value.getStatus());
            try {
                status.setTimestamp(Long.parseLong(value.getTimestamp()));
            } catch (NumberFormatException e) {
                // The time stays unset.
            }

            pushResult.postValue(value);

            Log.i(getClass().getSimpleName(), "notified status message");
        }

        if (value.getType() != null) {
            eventBuilder.putParam("extraPushType", value.getType());

            // An unpair is applied only when a signed-in session with a token exists. The device
            // cache is cleared and the paired-device entry stored under the user's uid is removed
            // before observers are told.
            if ("unpair".equals(value.getType())) {
                if (accountStore != null && accountStore.getUserLiveData().getValue() != null
                        && accountStore.getUserLiveData().getValue().getToken() != null) {
                    deviceCache.clear();

                    pairedDeviceStore.remove(accountStore.getUserLiveData().getValue().getUid());

                    pushResult.postValue(value);
                }
            }
        }

        analytics.logEvent(eventBuilder.build());

        Log.i(getClass().getSimpleName(), "message handled: " + pushResult.hasActiveObservers());

        // Reports whether any observer is active right now, not whether this message was posted.
        // For example, a message of another type with no status still returns true while the UI
        // observes, and a posted status returns false when nobody does.
        return pushResult.hasActiveObservers();
    }

    public void unregisterListeners() {
        CompanionFirebaseMessagingService.setMessageFilter(null);
        CompanionFirebaseMessagingService.removeTokenListener(this);
    }

    /**
     * Posts a synthetic item tagged "manual_unpair", with the given sender and the current time in
     * milliseconds as text, through the same LiveData as pushed messages; it is not logged to
     * analytics.
     */
    public void manualUnpair(String from) {
        DeviceStatusItem item = new DeviceStatusItem("manual_unpair",
                from, null, String.valueOf(System.currentTimeMillis()), null);
        pushResult.postValue(item);
    }
}
