// Stand-in for Firebase Storage's StorageReference: gs://<bucket>/<path> is served at http://localhost:8089/storage/<bucket>/<path>.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class StorageReference {
    /** The backend stand-in's address (the app's api_base_url). */
    private static final String SERVER = "http://localhost:8089/storage/";
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * Unlike Firebase, this never checks that the file exists, so it never fails with
     * object-not-found.
     */
    public Task<Uri> getDownloadUrl() {
        Uri url = Uri.parse(SERVER + bucket + "/" + path);
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(url));
        return source.getTask();
    }
}
