package com.cyteria.home.companion;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

/** Test support: the backend stand-in on the port of the app's base URL setting, and bounded waits. */
public final class TestBackend {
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
}
