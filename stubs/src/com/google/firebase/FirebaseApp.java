// Stand-in for FirebaseApp: the default app of this process, bound to the running Application.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Like the real one, it needs no init call from the app: it binds to the Application that is running. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app == null) {
                    throw new IllegalStateException("No Application is running in this process");
                }
                instance = new FirebaseApp(app.getApplicationContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("FirebaseApp cannot find the Application", e);
            }
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
