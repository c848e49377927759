package com.garvelin.library.utilities;

import android.os.Handler;

import com.garvelin.util.Logging;

/**
 * Counts resumed activities to tell foreground from background. The handlers use the looper of the
 * thread that loads this class.
 */
public class AppStateUtil {

    private static final long MIN_TIME_IN_BACKGROUND = 5000;
    private static final Logging logger = Logging.getLoggerForThisClass();
    private static AppStateUtil sInstance = new AppStateUtil();

    private int mActivityCounter = 0;
    private long mBackgroundTimestamp = 0;

    private Handler mActivityCounterHandler;
    private Handler mServerSyncHandler;

    private AppStateUtil() {
        mActivityCounter = 0;
        mActivityCounterHandler = new Handler();
        mServerSyncHandler = new Handler();
    }

    public void onPause(AppStateListener listener) {
        // Remove activity count
        mActivityCounter--;

        // Check if went to background
        if (mActivityCounter <= 0) {
            // Reset activity counter (and correct for negative number)
            mActivityCounter = 0;
            mBackgroundTimestamp = System.currentTimeMillis();

            // Check after 2000 ms if still in background
            mActivityCounterHandler.postDelayed( () -> {
                if (mActivityCounter == 0) {
                    listener.appWentToBackground();
                }
            }, 2000);
        }
    }

    public void onResume(AppStateListener listener ) {
        // Add activity count
        mActivityCounter++;

        // Check if came to foreground
        if (mActivityCounter == 1) {
            // Check if enough time in the background
            long timeInBackground = System.currentTimeMillis() - mBackgroundTimestamp;
            // abs tolerates a clock set backwards. While the timestamp is still 0, the first
            // resume always reports foreground.
            if (Math.abs(timeInBackground) >= MIN_TIME_IN_BACKGROUND) {
                listener.appCameToForeground();
            }
        }
    }

    public static AppStateUtil sharedInstance() {
        return sInstance;
    }

    public boolean isAppInForeground() {

        return mActivityCounter > 0;

    }

}
