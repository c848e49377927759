/*
 * Lazily creates one analytics tracker per Target, caches it, and shares it through a lazily built
 * singleton. Both lookups are synchronized, so concurrent callers get the same instances.
 */
package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.logbook.R
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class AnalyticsTrackers private constructor(context: Context) {
    enum class Target {
        APP
    }

    private val trackers = mutableMapOf<Target, Tracker>()
    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to an
     * Activity.
     */
    private val context: Context = context.applicationContext

    /**
     * The first call for APP builds the tracker from the production XML configuration, and later
     * calls return the cached tracker. The !! throws if newTracker returns null.
     */
    @Synchronized
    operator fun get(trackerId: Target): Tracker? {
        if (!trackers.containsKey(trackerId)) {
            when (trackerId) {
                Target.APP -> {
                    val tracker = GoogleAnalytics.getInstance(context)
                        .newTracker(R.xml.global_tracker_production)!!
                    trackers[trackerId] = tracker
                }
            }
        }
        return trackers[trackerId]
    }

    companion object {
        private var instance: AnalyticsTrackers? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnalyticsTrackers? {
            if (instance == null) {
                instance = AnalyticsTrackers(context)
            }
            return instance
        }
    }
}
