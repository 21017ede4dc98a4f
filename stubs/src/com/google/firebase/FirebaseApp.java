// Stand-in for FirebaseApp: the default app of this process, bound to the running Application.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Like the real one, it needs no init call from the app: it binds to the Application that is
     * running, and a new Application (a new process, as each Robolectric test is) gets a new app.
     * The Application is looked up before the lock is taken: the look-up waits while an
     * Application is being created, and that creation may itself call here.
     */
    public static FirebaseApp getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseApp cannot find the Application", e);
        }
        if (app == null) {
            throw new IllegalStateException("No Application is running in this process");
        }
        synchronized (FirebaseApp.class) {
            if (instance == null || instance.context != app.getApplicationContext()) {
                instance = new FirebaseApp(app.getApplicationContext());
            }
            return instance;
        }
    }

    public Context getApplicationContext() {
        return context;
    }
}
