package com.garvelin.logbook.utility

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Watches the app's activities and tells which one is in front.
 */
interface GarvelinActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {
    /** The activity last resumed, until it is destroyed; null when none is. */
    val currentActivity: Activity?
}

class GarvelinActivityLifecycleObserverImpl : GarvelinActivityLifecycleObserver {
    private var current: WeakReference<Activity>? = null

    override val currentActivity: Activity?
        get() = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
