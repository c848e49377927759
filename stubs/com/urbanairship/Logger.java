// Stand-in for the Airship SDK (not served by Maven Central): its logger, writing to logcat.
package com.urbanairship;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void info(String message) { Log.i("UALib", message); }
}
