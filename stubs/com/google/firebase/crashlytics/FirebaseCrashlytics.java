// Stand-in for Firebase Crashlytics (not served by Maven Central): crash reporting is a service
// that is not rebuilt. Reported exceptions and the user id go to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception for user " + userId, throwable);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
