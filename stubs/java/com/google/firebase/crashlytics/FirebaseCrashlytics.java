/*
 * Stand-in for Firebase Crashlytics: nothing is sent anywhere; while collection is enabled the
 * log lines are kept in memory (as for the next crash report), where tests read them.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> lines = new ArrayList<>();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (collectionEnabled) {
            lines.add(message);
        }
    }

    /** The kept log lines, oldest first; for the app's tests. */
    public synchronized List<String> getLogLines() {
        return new ArrayList<>(lines);
    }
}
