/*
 * Turns a submitted pincode into a pairing result and handles logout for the pairing screen.
 * submitPincode pushes into pincodeInput, and a switchMap starts a new pipeline for each pincode.
 * That pipeline asks ThrottledRequester to pair and logs analytics. It then reloads the caregiver
 * account, writes the Firebase display name into its profile and saves it, and only after that
 * re-emits the device result. logout logs an event, clears caches keyed by the current user, signs
 * out, and posts the sign-out exception (null on success) to logoutError.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.account.UserResultCache;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.cache.ThrottledRequester;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.net.DeviceRef;

public class PairingViewModel extends ViewModel {

    private final AnalyticsTracker analyticsTracker;
    private final ThrottledRequester throttledRequester;
    /**
     * Account repository from the account package; it loads and updates the caregiver profile.
     */
    private final AuthRepository accountRepository;
    /**
     * Session repository; it provides the current user LiveData and sign-out.
     */
    private final com.cyteria.home.companion.auth.AuthRepository authRepository;
    private final ItemCache itemCache;
    private final DeviceCache deviceCache;
    private final UserResultCache userResultCache;

    /**
     * Each new value replaces the running pairing pipeline through the switchMap in
     * observePincode.
     */
    private MutableLiveData<String> pincodeInput;
    private LiveData<Result<DeviceRef>> pairingResult;
    /**
     * Holds the sign-out task's exception; null means success, which PairingFragment treats as its
     * cue to refresh.
     */
    private MutableLiveData<Exception> logoutError;

    public PairingViewModel(
            ThrottledRequester throttledRequester, AuthRepository accountRepository, AnalyticsTracker analyticsTracker, com.cyteria.home.companion.auth.AuthRepository authRepository,
            ItemCache itemCache, DeviceCache deviceCache, UserResultCache userResultCache) {
        this.throttledRequester = throttledRequester;
        this.analyticsTracker = analyticsTracker;
        this.accountRepository = accountRepository;
        this.authRepository = authRepository;
        this.itemCache = itemCache;
        this.deviceCache = deviceCache;
        this.userResultCache = userResultCache;
        this.pincodeInput = new MutableLiveData<>();
        this.logoutError = new MutableLiveData<>();
        // Built once here, so every call to getPairingResult returns the same LiveData; it does no
        // work until something observes it.
        this.pairingResult = observePincode();
    }

    public LiveData<Result<DeviceRef>> getPairingResult() {
        return pairingResult;
    }

    public void submitPincode(String pincode) {
        pincodeInput.setValue(pincode);
    }

    public LiveData<String> getRequestedId() {
        return throttledRequester.getRequestedId();
    }

    public void logout() {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserLoggedOut");
        analyticsTracker.logEvent(builder.build());
        // Caches are cleared before sign-out starts, while the session user and its uid are still
        // available.
        clearUserCaches();
        authRepository.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // getException() is null for a successful task, so posting it doubles as the
                // success signal. postValue allows this callback to run on any thread.
                logoutError.postValue(task.getException());
            }
        });
    }

    private void clearUserCaches() {
        // The item cache and result cache lose only this uid's entry; the device cache is cleared
        // entirely.
        UserSession user = authRepository.getUserLiveData().getValue();
        itemCache.remove(user.getUid());
        deviceCache.clear();
        userResultCache.removeResult(user.getUid());
    }

    public UserSession getCurrentUser() {
        return authRepository.getUserLiveData().getValue();
    }

    public LiveData<Exception> getLogoutError() {
        return logoutError;
    }

    @SuppressWarnings("unchecked")
    private LiveData<Result<DeviceRef>> observePincode() {
        // When a new pincode arrives, switchMap drops the previous pincode's pipeline, so only the
        // latest submission reaches observers.
        return Transformations.switchMap(pincodeInput, this::pairDevice);
    }

    // Emits the pairing result once the caregiver profile has been refreshed.
    private LiveData<Result<DeviceRef>> pairDevice(String pincode) {
        // deviceResult is used twice. The inner switchMap turns each device emission into a
        // profile refresh. passThrough then returns deviceResult itself, so observers get the
        // device value only after the refresh LiveData emits, even when that emission is null.
        final LiveData<Result<DeviceRef>> deviceResult = fetchDeviceResult(pincode);
        return Transformations.switchMap(
                Transformations.switchMap(deviceResult, this::refreshThenPair),
                (Result<CareGiverInfo> r) -> passThrough(deviceResult, r));
    }

    private LiveData<Result<DeviceRef>> fetchDeviceResult(String pincode) {
        logPairingStarted();
        // The map function runs once per value from the requester, however many observers there
        // are, so each outcome is logged once.
        return Transformations.map(throttledRequester.pairDevice(pincode), this::handleDeviceResult);
    }

    private Result<DeviceRef> handleDeviceResult(Result<DeviceRef> deviceRefResult) {
        if (deviceRefResult != null) {
            // A result without a value counts as a failure for analytics, whether or not it
            // carries an error.
            String deviceId = deviceRefResult.getValue() != null ? deviceRefResult.getValue().getDeviceId() : null;
            logPairingResult(deviceId);
        }
        return deviceRefResult;
    }

    /**
     * The device result argument is not read, so the account refresh runs after every device
     * emission, failed ones included.
     */
    private LiveData<Result<CareGiverInfo>> refreshThenPair(Result<DeviceRef> result) {
        return Transformations.switchMap(
                loadCurrentAccount(),
                (Result<CareGiverInfo> r) -> refreshProfileResult(r)
        );
    }

    private LiveData<Result<CareGiverInfo>> loadCurrentAccount() {
        return Transformations.map(accountRepository.loadUser(getCurrentUser()), PairingViewModel::toAccountResult);
    }

    private static Result<CareGiverInfo> toAccountResult(Result<CareGiverInfo> r) {
        return r;
    }

    private LiveData<Result<CareGiverInfo>> refreshProfile(Result<CareGiverInfo> result) {
        final UserProfile userProfile;
        // Only an account value that has profile details is updated, and its name is overwritten
        // with the Firebase display name before saving.
        if (result.getValue() != null && result.getValue().getDetails() != null) {
            userProfile = result.getValue().getDetails();
            String displayName = currentDisplayName();
            userProfile.setName(displayName);
        } else {
            userProfile = null;
        }

        if (userProfile != null) {
            return Transformations.map(
                    accountRepository.updateProfile(getCurrentUser(), userProfile),
                    PairingViewModel::toResult
            );
        }
        // When there is nothing to update, a fresh LiveData carrying null still lets pairDevice go
        // on to pass the device result through.
        MutableLiveData<Result<CareGiverInfo>> data = new MutableLiveData<>();
        data.postValue(null);
        return data;
    }

    private static Result toResult(Result value) {
        return value;
    }

    private LiveData<Result<CareGiverInfo>> refreshProfileResult(Result<CareGiverInfo> result) {
        return refreshProfile(result);
    }

    /**
     * The refresh result is ignored; only its arrival matters.
     */
    private static LiveData<Result<DeviceRef>> passThrough(LiveData<Result<DeviceRef>> deviceResult, Result<CareGiverInfo> result) {
        return deviceResult;
    }

    private void logPairingStarted() {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserPairingStarted");
        // The flag is the inverse of throttledRequester.wasPending(), read when pairing starts and
        // read again when the result is logged.
        builder.putParam("extraEnteredManually", !throttledRequester.wasPending());
        analyticsTracker.logEvent(builder.build());
    }

    private void logPairingResult(String deviceId) {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        // Success is decided only by a non-null device id, and the id is attached only in that
        // case.
        builder.setName(deviceId != null ? "onUserPairingSuccessful" : "onUserPairingFailed");
        builder.putParam("extraEnteredManually", !throttledRequester.wasPending());
        if (deviceId != null) {
            builder.putParam("extraDeviceId", deviceId);
        }
        analyticsTracker.logEvent(builder.build());
    }

    private String currentDisplayName() {
        // Stays empty when no Firebase user is signed in, so the profile name becomes "".
        String name = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            name = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        }
        return name;
    }
}
