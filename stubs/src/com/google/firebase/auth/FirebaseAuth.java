// Stand-in for Firebase Auth: accounts kept in memory, one set per FirebaseApp (process).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per FirebaseApp holds the accounts (email, password, uid, display name, verified flag,
 * providers) and the signed-in user. Tasks complete and listeners are called on the main thread;
 * listeners are called right after they are added and whenever the signed-in user changes.
 * ID tokens are "<uid>:<n>"; n counts up at each sign-in and each forced refresh.
 * A Google credential carries an ID token of the Google Sign-In stand-in ("google:<email>:<name>").
 * A run or test plays the user who opens a verification mail with {@link #openVerificationMail}.
 */
public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;
    private FirebaseApp app;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final CopyOnWriteArrayList<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        // The app is found before the lock is taken (see FirebaseApp.getInstance).
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (FirebaseAuth.class) {
            if (instance == null || instance.app != app) {
                instance = new FirebaseAuth();
                instance.app = app;
            }
            return instance;
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.addIfAbsent(listener);
        onMain(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.addIfAbsent(listener);
        onMain(() -> listener.onIdTokenChanged(this));
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            return signIn(passwordAccount(email, password));
        } catch (FirebaseAuthException e) {
            return fail(e);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            try {
                checkEmail(email);
                if (accounts.containsKey(key(email))) {
                    throw new FirebaseAuthUserCollisionException("The email address " + email + " is already used by another account");
                }
                checkPassword(password);
            } catch (FirebaseAuthException e) {
                return fail(e);
            }
            user = new FirebaseUser(newUid(), email, null, false);
            user.password = password;
            user.providers.add("password");
            accounts.put(key(email), user);
        }
        return signIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signIn(credentialAccount(credential, true));
        } catch (FirebaseAuthException e) {
            return fail(e);
        }
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings) {
        synchronized (this) {
            try {
                checkEmail(email);
                if (!accounts.containsKey(key(email))) {
                    throw new FirebaseAuthInvalidUserException("There is no account for " + email);
                }
            } catch (FirebaseAuthException e) {
                return fail(e);
            }
        }
        Log.i(TAG, "Password reset mail sent to " + email + ", continue URL " + settings.url);
        return answer(null);
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * Stands in for the user opening the link of the verification mail last sent to this address:
     * the account becomes verified, which the signed-in user sees after reload(). Returns false
     * when no verification mail was sent to it.
     */
    public synchronized boolean openVerificationMail(String email) {
        FirebaseUser user = accounts.get(key(email));
        if (user == null || !user.verificationSent) {
            return false;
        }
        user.verified = true;
        return true;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        onMain(() -> {
            synchronized (this) {
                user.tokenNumber++;
                user.verifiedSeen = user.verified;
            }
            currentUser = user;
            notifyListeners();
            // Completes once the main thread has run all that is queued, so the listeners' work
            // (and the session they publish) lands before the caller goes on.
            Looper.myQueue().addIdleHandler(() -> {
                source.setResult(() -> user);
                return false;
            });
        });
        return source.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : authStateListeners) {
            onMain(() -> listener.onAuthStateChanged(this));
        }
        notifyIdTokenListeners();
    }

    void notifyIdTokenListeners() {
        for (IdTokenListener listener : idTokenListeners) {
            onMain(() -> listener.onIdTokenChanged(this));
        }
    }

    private synchronized FirebaseUser passwordAccount(String email, String password) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException("There is no account for " + email);
        }
        if (user.password == null || !user.password.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException("Wrong password for " + email);
        }
        return user;
    }

    /** The account that a credential proves; signing in with Google creates or links the account. */
    synchronized FirebaseUser credentialAccount(AuthCredential credential, boolean signingIn) throws FirebaseAuthException {
        if (credential.idToken == null) {
            return passwordAccount(credential.email, credential.password);
        }
        String[] parts = credential.idToken.split(":", 3);
        if (parts.length != 3 || !parts[0].equals("google")) {
            throw new FirebaseAuthInvalidCredentialsException("Not a Google ID token");
        }
        FirebaseUser user = accounts.get(key(parts[1]));
        if (!signingIn) {
            if (user == null) {
                throw new FirebaseAuthInvalidUserException("There is no account for " + parts[1]);
            }
            return user;
        }
        if (user == null) {
            user = new FirebaseUser(newUid(), parts[1], parts[2].isEmpty() ? null : parts[2], true);
            accounts.put(key(parts[1]), user);
        }
        if (!user.providers.contains("google.com")) {
            user.providers.add("google.com");
        }
        // Google has checked the address.
        user.verified = true;
        return user;
    }

    synchronized void changeEmail(FirebaseUser user, String email) throws FirebaseAuthException {
        checkEmail(email);
        FirebaseUser other = accounts.get(key(email));
        if (other != null && other != user) {
            throw new FirebaseAuthUserCollisionException("The email address " + email + " is already used by another account");
        }
        accounts.remove(key(user.email));
        user.email = email;
        user.verified = false;
        user.verifiedSeen = false;
        user.verificationSent = false;
        accounts.put(key(email), user);
    }

    synchronized FirebaseUser userWithUid(String uid) {
        for (FirebaseUser user : accounts.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted: " + email);
        }
    }

    static void checkPassword(String password) throws FirebaseAuthWeakPasswordException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("The password must have at least 6 characters");
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> Task<T> answer(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> source.setResult(value));
        return source.getTask();
    }

    static <T> Task<T> fail(Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> source.setException(error));
        return source.getTask();
    }
}
