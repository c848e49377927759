// Stand-in for Google Analytics (play-services-analytics, not served by Maven Central): a tracker
// made from its configuration resource.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
