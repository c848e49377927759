/*
 * When invoked, it hides the splash screen one second later if it is showing. It also switches at
 * once from the no-data-today layout to the live graph.
 */
package com.garvelin.logbook.fragment

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SplashScreenAction(private val fragment: HistoryFragment) : () -> Unit {
    override operator fun invoke() {
        fragment.splashScreen?.let {
            if (it.visibility == View.VISIBLE) {
                // Keep the splash screen up for a moment before hiding it
                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    delay(1000)
                    // The delayed coroutine skips the change while the fragment is being removed,
                    // and lifecycleScope cancels it once the lifecycle is destroyed.
                    if (!fragment.isRemoving) {
                        fragment.splashScreen?.visibility = View.GONE
                    }
                }
            }
        }
        // These two changes happen right away and do not wait for the delay.
        fragment.noDataTodayLayout?.visibility = View.GONE
        fragment.graphLiveView?.visibility = View.VISIBLE
    }
}
