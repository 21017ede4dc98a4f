// Stand-in for Firebase Instance ID: a push token made in this process, kept until deleteInstanceId().
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String current;
        synchronized (this) {
            if (token == null) {
                token = "fcm-" + UUID.randomUUID();
            }
            current = token;
        }
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(() -> current));
        return source.getTask();
    }

    /** Drops the token; the next getInstanceId() makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
