/*
 * Wraps Firebase Auth calls and the CompanionApi caregiver backend, and hands every asynchronous
 * outcome to callers as LiveData. Callbacks from the api's then/exceptionally chain are bridged
 * into Play services Tasks through TaskCompletionSource. Those Tasks are then posted into
 * MutableLiveData. UserResultCache is shared state keyed by uid: loadUser fills it only after a
 * successful fetch, while a successful profile update or a failed password change removes the
 * entry so the next load goes to the backend. Email changes run as a chain of three steps, the
 * Firebase email change, the verification email and the backend profile update, and a failure at
 * any step skips the later ones.
 */
package com.cyteria.home.companion.account;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ai.t.network.NetworkManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.Function;

import java.util.concurrent.TimeUnit;

public class AuthRepository {

    private final CompanionApi api;
    private final AnalyticsTracker analytics;
    private final UserResultCache resultCache;
    private final String domain;

    public AuthRepository(CompanionApi api, AnalyticsTracker analytics, UserResultCache resultCache, String domain) {
        this.api = api;
        this.analytics = analytics;
        this.resultCache = resultCache;
        this.domain = domain;
    }

    public void release() {
    }

    /**
     * Asks Firebase to email the user a verification link that names this app's package and
     * continues to the verify-email URL. Because setHandleCodeInApp is false, the link is not
     * meant to be handled inside the app.
     */
    private Task<Void> requestEmailVerification(FirebaseUser user) {
        final ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setAndroidPackageName(
                                FirebaseApp.getInstance().getApplicationContext().getPackageName(),
                                true,
                                "0"
                        )
                        .setUrl("https://" + domain + "/verify-email")
                        .setHandleCodeInApp(false)
                        .build();

        return user.sendEmailVerification(actionCodeSettings);
    }

    /**
     * Fetches caregiver details and retries only on a 404 while retries remain. Each retry is a
     * new recursive call scheduled on the network executor, and its outcome is copied into this
     * call's source, so the first caller's task completes once with the final result or the last
     * exception. Starting from 3, repeated 404s wait 5, 10 and 15 seconds, and a fourth 404 fails
     * the task.
     */
    private Task<CareGiverInfo> getUserDetailsWithRetry(final UserSession session, int retries) {
        final TaskCompletionSource<CareGiverInfo> source = new TaskCompletionSource<>();
        getUserDetails(session)
                .addOnSuccessListener(new OnSuccessListener<CareGiverInfo>() {

                    public void complete(CareGiverInfo result) {
                        source.setResult(result);
                    }

                    @Override
                    public void onSuccess(CareGiverInfo result) {
                        complete(result);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception ex) {
                        Log.i(AuthRepository.class.getSimpleName(), "getUserName onError " + ex.getCause());
                        // ex is the RuntimeException built in getUserDetails, so its cause is the
                        // api's original error, which the 404 check inspects.
                        if (shouldRetryGetUserDetails(ex.getCause(), retries)) {
                            int updatedRetries = retries - 1;
                            Log.i(AuthRepository.class.getSimpleName(), "shouldRetry " + retries);
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(AuthRepository.class.getSimpleName(), "getUserName runnable retries " + retries);
                                    getUserDetailsWithRetry(session, updatedRetries)
                                            .addOnCompleteListener(retryTask -> {
                                                if (retryTask.isSuccessful()) {
                                                    source.setResult(retryTask.getResult());
                                                } else {
                                                    source.setException(retryTask.getException());
                                                }
                                            });
                                }
                            };

                            // the delay grows by 5 seconds with every retry
                            int retryCount = 3 - updatedRetries;
                            // retryCount counts attempts so far only because loadUser starts at 3.
                            // For example, updatedRetries 2 gives retryCount 1 and a 5 second
                            // wait, and updatedRetries 0 gives retryCount 3 and a 15 second wait.
                            long delaySeconds = retryCount * 5;
                            NetworkManager.getInstance()
                                    .getExecutor()
                                    .schedule(r, delaySeconds, TimeUnit.SECONDS);
                        } else {
                            // Any non-404 error, or a 404 with no retries left, ends the chain
                            // with the wrapper exception.
                            source.setException(ex);
                        }

                    }
                });
        return source.getTask();
    }

    /**
     * Returns true only when the cause is a NetworkException with status 404 and at least one
     * retry is left. Any other cause type, including null, gives false.
     */
    private boolean shouldRetryGetUserDetails(Throwable cause, int retries) {
        Log.i(AuthRepository.class.getSimpleName(), "shouldRetryGetUserDetails");
        boolean is404 = false;
        if (cause instanceof CompanionApi.RequestFuture.NetworkException) {
            int code = ((CompanionApi.RequestFuture.NetworkException) cause).getError().getStatusCode();
            Log.i(AuthRepository.class.getSimpleName(), "shouldRetryGetUserDetails code " + code);
            is404 = code == 404;
        }

        return is404 && retries > 0;
    }

    /**
     * Continuation after the Firebase email change: it sends verification only if that change
     * succeeded, and otherwise forwards its exception unchanged so the listener sees the original
     * failure.
     */
    private Task<Void> sendVerificationIfSuccessful(UserSession account, Task previousTask) {
        if (previousTask.isSuccessful()) {
            return requestEmailVerification(account.getUser());
        } else {
            return Tasks.forException(previousTask.getException());
        }
    }

    private Task<CareGiverInfo> finishEmailUpdate(UserSession account, String emailAddress, Task previousTask) {
        if (previousTask.isSuccessful()) {
            // The profile carries only the new email; every other field stays null and type stays
            // 1.
            return updateUserProfile(account, new UserProfile.UserProfileBuilder().withEmail(emailAddress).build());
        } else {
            return Tasks.forException(previousTask.getException());
        }
    }

    /**
     * Bridges the api callbacks into a Task. On success it removes the user's cached LiveData so
     * the next loadUser fetches fresh data. On failure only the message survives, without the
     * cause.
     */
    private Task<CareGiverInfo> updateUserProfile(UserSession account, UserProfile updatedProfile) {
        final TaskCompletionSource<CareGiverInfo> source = new TaskCompletionSource<>();
        api.updateCareGiver(account.getUid(), account.getToken(), updatedProfile)
                .then(new Function<CareGiverInfo, Object>() {

                    public Object handleResult(CareGiverInfo result) {
                        resultCache.removeResult(account.getUid());
                        source.setResult(result);
                        return null;
                    }

                    @Override
                    public Object invoke(CareGiverInfo result) {
                        return handleResult(result);
                    }
                })
                .exceptionally(new Function<Throwable, Object>() {

                    public Object handleError(Throwable ex) {
                        source.setException(new RuntimeException(ex.getMessage()));
                        return null;
                    }

                    @Override
                    public Object invoke(Throwable ex) {
                        return handleError(ex);
                    }
                });
        return source.getTask();
    }

    /**
     * A single fetch with no retry, turned into a Task whose failure keeps the api error as its
     * cause.
     */
    private Task<CareGiverInfo> getUserDetails(UserSession session) {
        final TaskCompletionSource<CareGiverInfo> source = new TaskCompletionSource<>();
        api.getCareGiver(session.getUid(), session.getToken())
                .then(new Function<CareGiverInfo, Object>() {

                    public Object handleResult(CareGiverInfo result) {
                        source.setResult(result);
                        return null;
                    }

                    @Override
                    public Object invoke(CareGiverInfo result) {
                        return handleResult(result);
                    }
                })
                .exceptionally(new Function<Throwable, Object>() {

                    public Object handleError(Throwable ex) {
                        // The original error is kept as the cause, which
                        // shouldRetryGetUserDetails reads.
                        source.setException(new RuntimeException(ex.getMessage(), ex));
                        return null;
                    }

                    @Override
                    public Object invoke(Throwable ex) {
                        return handleError(ex);
                    }
                });
        return source.getTask();
    }

    public LiveData<AuthResult2> sendVerificationEmail(final UserSession session) {
        final MutableLiveData<AuthResult2> result = new MutableLiveData<>();
        requestEmailVerification(session.getUser()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // On success the result carries the same session that was passed in.
                    result.postValue(new AuthResult2(session));
                } else {
                    result.postValue(new AuthResult2(task.getException()));
                }
            }
        });
        return result;
    }

    public LiveData<AuthResult2> sendPasswordResetEmail(String email) {
        final MutableLiveData<AuthResult2> result = new MutableLiveData<>();
        final ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setAndroidPackageName(
                                FirebaseApp.getInstance().getApplicationContext().getPackageName(),
                                true,
                                "0"
                        )
                        .setUrl("https://" + domain + "/reset-password")
                        .setHandleCodeInApp(false)
                        .build();

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth
                .sendPasswordResetEmail(email, actionCodeSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Success posts an AuthResult2 whose error is null and whose session is
                        // also null, so callers can tell the outcomes apart only by getError.
                        result.postValue(new AuthResult2(task.getException()));
                    }
                });
        return result;
    }

    /**
     * Returns the cached LiveData for this uid when one exists; otherwise it returns a new one
     * that gets a value once the retried fetch ends. Only successes are cached, so a call after a
     * failure fetches again. Calls made while a fetch is still running each start their own fetch.
     */
    public LiveData<Result<CareGiverInfo>> loadUser(final UserSession account) {
        LiveData<Result<CareGiverInfo>> result = resultCache.getResult(account.getUid());
        if (result == null) {
            final MutableLiveData<Result<CareGiverInfo>> resultObject =
                    new MutableLiveData<>();
            result = resultObject;
            // The analytics user id is set only on a cache miss, once per fetch.
            analytics.setUserId(account.getUid());
            int maxRetries = 3;
            getUserDetailsWithRetry(account, maxRetries)
                    .addOnCompleteListener(new OnCompleteListener<CareGiverInfo>() {
                        @Override
                        public void onComplete(@NonNull Task<CareGiverInfo> task) {
                            if (task.isSuccessful()) {
                                resultObject.postValue(new Result<>(task.getResult()));
                                // The LiveData is cached after its value is posted, and it keeps
                                // that value, so later callers observing the cached object receive
                                // it.
                                resultCache.putResult(account.getUid(), resultObject);
                            } else {
                                Exception exception = task.getException();

                                resultObject.postValue(new Result<CareGiverInfo>(exception));
                            }
                        }

                    });
        }
        return result;
    }

    public LiveData<AuthResult2> updatePassword(final UserSession account, @NonNull String newPassword) {
        final MutableLiveData<AuthResult2> result = new MutableLiveData<>();
        FirebaseUser firebaseUser = account.getUser();
        firebaseUser.updatePassword(newPassword)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.getException() != null) {
                            // A failed password change removes the cached user data; a successful
                            // one leaves it in place.
                            resultCache.removeResult(account.getUid());
                            result.postValue(new AuthResult2(task.getException()));
                        } else {
                            result.postValue(new AuthResult2(account));
                        }
                    }
                });
        return result;
    }

    /**
     * The returned LiveData is never cached here; updateUserProfile itself clears the user's
     * cached entry on success.
     */
    public LiveData<Result<CareGiverInfo>> updateProfile(final UserSession account, UserProfile updatedProfile) {
        final MutableLiveData<Result<CareGiverInfo>> result = new MutableLiveData<>();
        updateUserProfile(account, updatedProfile).addOnCompleteListener(new OnCompleteListener<CareGiverInfo>() {
            @Override
            public void onComplete(@NonNull Task<CareGiverInfo> task) {
                if (task.isSuccessful()) {
                    result.postValue(new Result<>(task.getResult()));
                } else {
                    Exception exception = task.getException();
                    result.postValue(new Result<CareGiverInfo>(exception));
                }
            }
        });
        return result;
    }

    public LiveData<Result<CareGiverInfo>> updateEmail(final UserSession account, @NonNull String emailAddress) {
        final MutableLiveData<Result<CareGiverInfo>> result = new MutableLiveData<>();
        final FirebaseUser firebaseUser = account.getUser();
        // continueWithTask runs each step even after a failure, but the helpers forward the
        // earlier exception through Tasks.forException. The listener therefore gets the first
        // failure, and the later steps do nothing.
        firebaseUser
                .updateEmail(emailAddress)
                .continueWithTask((task -> sendVerificationIfSuccessful(account, task)))
                .continueWithTask(task -> finishEmailUpdate(account, emailAddress, task))
                .addOnCompleteListener(new OnCompleteListener<CareGiverInfo>() {
                    @Override
                    public void onComplete(@NonNull Task<CareGiverInfo> task) {
                        if (task.isSuccessful()) {
                            result.postValue(new Result<>(task.getResult()));
                        } else {
                            Exception exception = task.getException();
                            result.postValue(new Result<CareGiverInfo>(exception));
                        }
                    }
                });
        return result;
    }
}
