// Stand-in for Firebase Storage: a bucket whose files the backend stand-in serves over http.
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** url is "gs://<bucket>". */
    public static FirebaseStorage getInstance(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not a gs:// bucket URL: " + url);
        }
        return new FirebaseStorage(uri.getHost());
    }

    /** fullUrl is "gs://<bucket>/<path>" in this instance's bucket. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if (!"gs".equals(uri.getScheme()) || !bucket.equals(uri.getHost())) {
            throw new IllegalArgumentException("Not a file of gs://" + bucket + ": " + fullUrl);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return new StorageReference(bucket, path.startsWith("/") ? path.substring(1) : path);
    }
}
