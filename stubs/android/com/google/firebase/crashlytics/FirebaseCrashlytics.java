// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics):
// nothing is reported anywhere; each recorded exception is kept in a list a test can read.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        synchronized (recordedExceptions) {
            recordedExceptions.add(throwable);
        }
    }

    /** Test hook: the exceptions recorded so far, oldest first (the list itself, so a test may clear it). */
    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }
}
