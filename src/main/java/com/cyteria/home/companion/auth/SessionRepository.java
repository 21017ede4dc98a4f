/*
 * Reloads the current user and, when the reloaded session holds an unverified email, asks the
 * account repository to send a verification email, exposing the outcome as LiveData. It also keeps
 * a count of app starts without the verify popup in CompanionSettings and compares it with a
 * threshold from remote config.
 */
package com.cyteria.home.companion.auth;

import androidx.annotation.UiThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.gms.tasks.Task;
import com.cyteria.home.companion.account.AuthResult2;
import com.cyteria.home.companion.remoteconfig.RemoteConfigManager;
import com.cyteria.home.companion.settings.CompanionSettings;

public class SessionRepository {
    private AuthRepository authRepository;
    /**
     * This is the account package's AuthRepository, a different class from the auth one above,
     * hence the full name.
     */
    private com.cyteria.home.companion.account.AuthRepository accountRepository;
    private CompanionSettings preferences;
    private final RemoteConfigManager remoteConfigManager;

    public SessionRepository(AuthRepository authRepository,
                             com.cyteria.home.companion.account.AuthRepository accountRepository,
                             CompanionSettings preferences,
                             RemoteConfigManager remoteConfigManager) {
        this.authRepository = authRepository;
        this.accountRepository = accountRepository;
        this.preferences = preferences;
        this.remoteConfigManager = remoteConfigManager;
    }

    private LiveData<AuthResult2> sendVerificationIfUnverified(UserSession userSession) {
        // A missing session and an already verified email give the same result: a LiveData holding
        // a NotLoggedInException, and no email is sent.
        if (userSession == null || userSession.isEmailVerified()) {
            MutableLiveData<AuthResult2> result = new MutableLiveData<>();
            result.postValue(new AuthResult2(new NotLoggedInException()));
            return result;
        } else {
            // The account repository's LiveData is returned as is, so switchMap forwards whatever
            // it posts.
            return accountRepository.sendVerificationEmail(userSession);
        }
    }

    private static void postSessionResult(MutableLiveData<UserSession> reloadedSession,
                                          Task<UserSession> task) {
        // A failed reload posts null, which sendVerificationIfUnverified turns into a
        // NotLoggedInException result.
        reloadedSession.postValue(task.getException() == null ? task.getResult() : null);
    }

    @UiThread
    public LiveData<AuthResult2> observeSession() {
        MutableLiveData<UserSession> reloadedSession = new MutableLiveData<>();
        authRepository.reloadUser().addOnCompleteListener(task -> postSessionResult(reloadedSession, task));
        // switchMap runs sendVerificationIfUnverified once each time the reload result is posted.
        return Transformations.switchMap(reloadedSession, this::sendVerificationIfUnverified);
    }

    public void setCounter(int counter) {
        preferences.setAppStartWithoutVerifyPopup(counter);
    }

    public boolean isVerifyPopupDue(){
        // Due once the stored count reaches the threshold. With a threshold of 3, counts of 3 and
        // above are due but 2 is not. The int count is widened to long for the comparison.
        return preferences.getAppStartWithoutVerifyPopup() >= remoteConfigManager.getVerifyPopupNumber();
    }
    public int getCounter(){
        return preferences.getAppStartWithoutVerifyPopup();
    }
    public void markVerifyPopupDue(){
        long verifyPopupNumber = remoteConfigManager.getVerifyPopupNumber();
        // Stores the threshold itself as the count, so isVerifyPopupDue returns true right after
        // this call. Values beyond the int range are truncated by the cast.
        preferences.setAppStartWithoutVerifyPopup((int)verifyPopupNumber);
    }

    public class NotLoggedInException extends Exception {}
}
