// Stand-in for Firebase Analytics (Google's analytics service can't be had here): one client per
// application that writes the events it is given, with their parameters, to the log and keeps the
// last of them in memory, as the SDK's local event store does; it sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FirebaseAnalytics {

    private static final int KEPT = 100;
    private static FirebaseAnalytics instance;
    private final LinkedList<Pair<String, Bundle>> logged = new LinkedList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
        synchronized (logged) {
            logged.add(Pair.create(name, params == null ? null : new Bundle(params)));
            if (logged.size() > KEPT) logged.removeFirst();
        }
    }

    /** The last events logged (name and parameters), oldest first. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (logged) {
            return new ArrayList<>(logged);
        }
    }
}
