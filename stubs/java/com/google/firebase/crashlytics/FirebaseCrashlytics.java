/*
 * Stand-in for the crash-report SDK, whose service can't be reached here and which runs only with
 * Google's service configuration: it writes each recorded exception to the log. Only the two
 * members the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Exceção registrada", throwable);
    }
}
