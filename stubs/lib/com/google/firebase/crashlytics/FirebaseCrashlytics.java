// Stand-in for Firebase Crashlytics (no crash-report service can be had here): the one instance
// writes the lines the app logs for a crash report to the log (tag "Crashlytics") and sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }
}
