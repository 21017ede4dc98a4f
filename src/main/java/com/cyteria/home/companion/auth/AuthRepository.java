/*
 * Signs users in and out through Firebase Auth, by email and password or with a Google account,
 * and publishes the signed-in user with an ID token as a UserSession in userLiveData. Each sign-in
 * chain first deletes the Firebase instance ID on the NetworkManager executor, then signs in,
 * fetches the cached ID token and wraps the user and token in a session. A failure at any step
 * fails the returned Task. The inner AuthListener posts a new session on each sign-in and keeps
 * its token current afterwards. dispose must be the last call, since methods that read
 * userLiveData fail after it.
 */
package com.cyteria.home.companion.auth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ai.t.network.NetworkManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyteria.home.companion.R;

import java.io.IOException;

public class AuthRepository {
    private final Context context;

    private MutableLiveData<UserSession> userLiveData;
    private final AuthListener authListener;

    public AuthRepository(Context context) {
        this.context = context;
        userLiveData = new MutableLiveData<>();
        authListener = new AuthListener();
        // Firebase calls an AuthStateListener once right after it is added, with the current
        // state, so a user who is already signed in gets a session posted without any sign-in
        // call.
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    @NonNull
    private Task<AuthResult> startEmailSignIn(String email, String password, Task<Object> ignored) {
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
    }

    @NonNull
    private Task<AuthResult> startEmailSignUp(String email, String password,
                                              String displayName, Task<Object> task) {
        // The display name is applied only after the account exists. The profile update is
        // awaited, so the session is built after the name has been stored, and its failure fails
        // the sign-up.
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .continueWithTask(createTask -> applyDisplayName(displayName, createTask));
    }

    /**
     * onSuccessTask maps the profile update's Void back to the original AuthResult, so
     * fetchIdTokenAfterSignUp can still read the created user. getResult throws here if account
     * creation failed, which fails the chain.
     */
    private Task<AuthResult> applyDisplayName(String displayName, Task<AuthResult> task) {
        AuthResult result = task.getResult();
        UserProfileChangeRequest change = new UserProfileChangeRequest.Builder()
                .setDisplayName(displayName).build();
        return result.getUser().updateProfile(change).onSuccessTask(ignored -> Tasks.forResult(result));
    }

    @UiThread
    private UserSession updateSession(FirebaseUser user, Task<Void> task) {
        UserSession session = userLiveData.getValue();
        if (session == null) {
            // No session posted yet: the caller gets one for the reloaded user, and the auth
            // listener posts the first one with its token.
            return new UserSession(user);
        }
        session.setUser(user);
        userLiveData.postValue(session);
        return session;
    }

    @Nullable
    @WorkerThread
    private UserSession toSessionAfterSignUp(Task<GetTokenResult> task) throws Exception {
        // Builds the session from the current Firebase user, not from the token task. A failed
        // token fetch rethrows its exception, so the returned Task fails with it.
        if (task.isSuccessful()) {
            UserSession userSession = new UserSession(FirebaseAuth.getInstance().getCurrentUser());
            userSession.setToken(task.getResult().getToken());
            return userSession;
        }
        throw task.getException();
    }

    @NonNull
    private Task<GetTokenResult> fetchIdTokenAfterSignUp(Task<AuthResult> task) {
        // getIdToken(false) returns the cached token unless it has expired, in which case Firebase
        // refreshes it. getResult throws when an earlier step failed, which passes that failure
        // on.
        return task.getResult().getUser().getIdToken(false);
    }

    @Nullable
    @WorkerThread
    private UserSession toSessionAfterGoogle(Task<GetTokenResult> task) throws Exception {
        if (task.isSuccessful()) {
            UserSession userSession = new UserSession(FirebaseAuth.getInstance().getCurrentUser());
            userSession.setToken(task.getResult().getToken());
            return userSession;
        }
        throw task.getException();
    }

    @NonNull
    private Task<GetTokenResult> fetchIdTokenAfterGoogle(Task<AuthResult> task) {
        return task.getResult().getUser().getIdToken(false);
    }

    @NonNull
    private Task<AuthResult> credentialFromGoogle(Task<GoogleSignInAccount> task) {
        // Only the Google ID token is passed; the access token argument is null. getResult throws
        // if the Google account task failed.
        AuthCredential credential = GoogleAuthProvider.getCredential(task.getResult().getIdToken(),null);
        return FirebaseAuth.getInstance().signInWithCredential(credential);
    }

    @UiThread
    private void signOutAndClearInstance() {
        FirebaseAuth.getInstance().signOut();
        // deleteInstanceId blocks, so it runs on the executor. Firebase sign-out has already
        // happened and does not wait for it.
        NetworkManager.getInstance().getExecutor().submit(this::deleteInstanceIdOnSignOut);
    }

    @Nullable
    @WorkerThread
    private UserSession toSessionAfterSignIn(Task<GetTokenResult> task) throws Exception {
        if (task.isSuccessful()) {
            UserSession userSession = new UserSession(FirebaseAuth.getInstance().getCurrentUser());
            userSession.setToken(task.getResult().getToken());
            return userSession;
        }
        throw task.getException();
    }

    @Nullable
    @WorkerThread
    private Object deleteInstanceIdForSignUp() {
        // An IOException is only printed and null is returned, so a failed deletion never stops
        // the sign-up from going ahead.
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    private Task<GetTokenResult> fetchIdTokenAfterSignIn(Task<AuthResult> task) {
        return task.getResult().getUser().getIdToken(false);
    }

    @Nullable
    @WorkerThread
    private Object deleteInstanceIdForGoogle() {
        // As with the sign-up variant, a failed deletion still lets the Google sign-in proceed.
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    @WorkerThread
    private Object deleteInstanceIdForSignIn() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    @UiThread
    private Void signOutAfterGoogleSignOut(Task<Void> task) {
        // continueWith runs this whether or not the Google sign-out succeeded, so Firebase
        // sign-out always follows it.
        signOutAndClearInstance();
        return null;
    }

    @WorkerThread
    private void deleteInstanceIdOnSignOut() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @UiThread
    public Task<Void> signOut() {
        // Does nothing unless a session has been posted and Firebase still has a user; otherwise
        // the returned Task is already complete with null.
        if (userLiveData.getValue() != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            // With auto-init off, messaging does not generate a new token on its own after the
            // instance ID is deleted; onAuthStateChanged turns it back on at the next sign-in.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            if (isGoogleUser()) {
                // For Google users the returned Task completes only after Google sign-out and then
                // Firebase sign-out. For other users, Firebase sign-out is done synchronously
                // below.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
                // sign out of gmail sign in
                return googleSignInClient.signOut().continueWith(this::signOutAfterGoogleSignOut);
            } else {
                signOutAndClearInstance();
            }
        }

        return Tasks.forResult(null);
    }

    @NonNull
    public Task<UserSession> signInWithGoogle(@NonNull Task<GoogleSignInAccount> accountTask) {
        // The caller's account task is awaited only after the instance ID deletion. If that task
        // failed, credentialFromGoogle throws on getResult and the whole chain fails.
        return Tasks.call(NetworkManager.getInstance().getExecutor(), this::deleteInstanceIdForGoogle)
                .continueWithTask(task -> passThrough(accountTask, task))
                .continueWithTask(this::credentialFromGoogle)
                .continueWithTask(this::fetchIdTokenAfterGoogle)
                .continueWith(this::toSessionAfterGoogle);
    }

    @Nullable
    private static <T> Task<T> passThrough(@NonNull Task<T> accountTask, Task<Object> ignored) {
        return accountTask;
    }

    @NonNull
    public Task<Void> updateDisplayName(String displayName) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder()
                    .setDisplayName(displayName).build();
            // Only the Firebase profile changes here; userLiveData keeps the old session until
            // reloadUser is called.
            return user.updateProfile(profileChangeRequest);
        } else {
            return Tasks.forException(new RuntimeException("No User"));
        }
    }

    @NonNull
    public Task<UserSession> signInWithEmail(String email, String password) {
        return Tasks.call(NetworkManager.getInstance().getExecutor(), this::deleteInstanceIdForSignIn)
                .continueWithTask(task -> startEmailSignIn(email, password, task))
                .continueWithTask(this::fetchIdTokenAfterSignIn)
                .continueWith(this::toSessionAfterSignIn);
    }

    @NonNull
    public Task<UserSession> signUpWithEmail(String email, String password, String displayName) {
        return Tasks.call(NetworkManager.getInstance().getExecutor(), this::deleteInstanceIdForSignUp)
                .continueWithTask(task -> startEmailSignUp(email, password, displayName, task))
                .continueWithTask(this::fetchIdTokenAfterSignUp)
                .continueWith(this::toSessionAfterSignUp);
    }

    @NonNull
    public Task<UserSession> reloadUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // firebaseUser is captured before the reload, so updateSession stores this same
            // object.
            return firebaseUser.reload().continueWith(task -> updateSession(firebaseUser, task));
        } else {
            // With no user, observers get null and the returned Task fails.
            userLiveData.postValue(null);
            return Tasks.forException(new Exception("No Logged in user"));
        }
    }

    @NonNull
    public Task<Void> reauthenticate(String email, String password) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            AuthCredential credential = EmailAuthProvider.getCredential(email, password);
            // Only an email and password credential is built here, and the session in userLiveData
            // is left untouched.
            return firebaseUser.reauthenticate(credential);
        } else {
            return Tasks.forException(new RuntimeException("No User"));
        }
    }


    @UiThread
    public LiveData<UserSession> getUserLiveData() {
        // Exposed as read-only LiveData; only this class posts to it.
        return userLiveData;
    }

    public void dispose() {
        // The ID token listener is removed too, since the auth listener may have added it on
        // sign-in.
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        FirebaseAuth.getInstance().removeIdTokenListener(authListener);
        // After this call, any method that reads userLiveData will throw a NullPointerException;
        // pending listener callbacks check for it and do nothing.
        userLiveData = null;
    }

    public boolean isGoogleUser() {
        // Throws when there is no current user, so callers must check for a user first; signOut
        // does.
        for (UserInfo profile : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            // "google.com" is the provider ID Firebase gives a linked Google account. Any linked
            // Google provider counts, even when other providers are linked as well.
            if (profile.getProviderId().equals("google.com")) {
                //User is signed in with google
                return true;
            }
        }
        return false;
    }

    /**
     * One object serves as both listeners. The auth state callback posts a new session on sign-in
     * and registers the token callback, which then only refreshes the token of the posted session.
     */
    private class AuthListener implements FirebaseAuth.AuthStateListener, FirebaseAuth.IdTokenListener {

        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            if (userLiveData == null) {
                // Disposed before a change that was already on its way arrived.
                return;
            }
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // Turns back on the messaging auto-init that signOut turned off.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // The user is reloaded first so the posted session carries fresh profile data such
                // as email verification. The token is fetched whether or not the reload succeeded.
                FirebaseAuth.getInstance().getCurrentUser().reload()
                        .continueWith(task -> fetchTokenAndPost(user, task));
            } else {
                userLiveData.postValue(null);
                // With no user there is no token to follow, so the token listener is dropped until
                // the next sign-in adds it back.
                FirebaseAuth.getInstance().removeIdTokenListener(authListener);
            }
        }

        private Task<GetTokenResult> fetchTokenAndPost(FirebaseUser user, Task<Void> task) {
            return FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(tokenTask -> postTokenUpdate(user, tokenTask));
        }

        private void postTokenUpdate(FirebaseUser user, Task<GetTokenResult> task) {
            if (userLiveData == null) {
                // Disposed while the reload or token fetch was pending.
                return;
            }
            // A new session object is posted each time. A failed token fetch still posts the
            // session, with a null token.
            UserSession session = new UserSession(user);
            if (task.isSuccessful()) {
                session.setToken(task.getResult().getToken());
            }
            userLiveData.postValue(session);
            // Added only after a session has been posted, so onIdTokenChanged has one to update.
            // Firebase also calls it once when it is added; the token is then unchanged and
            // nothing is reposted.
            FirebaseAuth.getInstance().addIdTokenListener(authListener);
        }

        @Override
        public void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth) {
            if (firebaseAuth.getCurrentUser() != null) {
                firebaseAuth.getCurrentUser().getIdToken(false)
                        .addOnSuccessListener(getTokenResult -> {
                            UserSession session = userLiveData != null ? userLiveData.getValue() : null;
                            if (session != null) {
                                // Reposts only when the token actually changed, so a callback that
                                // brings the same value does not wake observers. The session is
                                // updated in place.
                                if (session.getToken() == null || !session.getToken().equals(getTokenResult.getToken())) {
                                    session.setToken(getTokenResult.getToken());
                                    userLiveData.postValue(session);
                                }
                            }
                        });
            }
        }
    }
}
