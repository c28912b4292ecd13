// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash-reporting
// service that is not served here. Reports go to the app's own log instead of a server.
package com.google.firebase.crashlytics;

import app.logging.AppLogger;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance = null;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        AppLogger.getInstance().log(AppLogger.LogCategory.APPLICATION, 3, "Crashlytics: " + throwable);
    }
}
