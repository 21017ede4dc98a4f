package com.cyteria.home.companion;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

/** Test support: the backend stand-in on the port of the app's base URL setting, and bounded waits. */
public final class TestBackend {
    public static final String PASSWORD = "secret123";
    private static BackendServer server;

    private TestBackend() {
    }

    /** Starts the backend stand-in once for this JVM, with a fresh seed. */
    public static synchronized BackendServer start() throws Exception {
        if (server != null) {
            server.stop();
        }
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        try {
            server = BackendServer.start(port);
        } catch (BindException e) {
            Thread.sleep(200);
            server = BackendServer.start(port);
        }
        return server;
    }

    /** Signs up a new account with the auth stand-in and leaves it signed in. */
    public static FirebaseUser signUp(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        String email = name.toLowerCase().replace(' ', '.') + "." + System.nanoTime() + "@example.com";
        Task<AuthResult> signUp = auth.createUserWithEmailAndPassword(email, PASSWORD);
        waitFor(signUp::isComplete);
        FirebaseUser user = auth.getCurrentUser();
        Task<Void> named = user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        waitFor(named::isComplete);
        return user;
    }

    /** Pairs a seeded device to the signed-in user through the backend's own pairing call. */
    public static void pair(String pincode) throws Exception {
        String token = FirebaseAuth.getInstance().getCurrentUser().getUid() + ":0";
        HttpURLConnection conn = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/pairing/" + pincode).openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (conn.getResponseCode() != 200) {
            throw new AssertionError("pairing " + pincode + " answered " + conn.getResponseCode());
        }
        conn.disconnect();
    }

    /** Runs the main looper until the condition holds; network work runs on real threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first value of the LiveData that passes the test. */
    public static <T> T await(LiveData<T> live, Predicate<T> test) {
        AtomicReference<T> seen = new AtomicReference<>();
        Observer<T> observer = value -> {
            if (value != null && test.test(value)) {
                seen.compareAndSet(null, value);
            }
        };
        live.observeForever(observer);
        waitFor(() -> seen.get() != null);
        live.removeObserver(observer);
        return seen.get();
    }

    public static <T> T await(LiveData<T> live) {
        return await(live, value -> true);
    }

    /** As waitFor, but lets the main looper's clock run too, so layout passes and delayed posts happen. */
    public static void settle(BooleanSupplier done) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }
}
