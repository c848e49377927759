/*
 * Runs one swipe between days. It loads the next day with data (step 1 on a left swipe, -1 on a
 * right swipe) into fragment.newGraphData. Then, on the main thread, it slides the visible view
 * off by its width while fading it out over 300 ms. animateInAdapter draws the new day when the
 * slide ends, and if no day was found, nothing animates.
 */
package com.garvelin.logbook.fragment

import android.view.View
import com.garvelin.util.exception.NetworkUnavailableException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SwipeAnimation(private val fragment: HistoryFragment, private val swipedLeft: Boolean) {
    suspend fun animate() {
        var translationX = 0f
        try {
            if (swipedLeft) {
                fragment.newGraphData = fragment.findNextDayWithData(1)
                // A left swipe moves the view by minus its width, so a 1080 px view goes to -1080,
                // and a right swipe goes to +1080.
                translationX = -fragment.graphLiveView!!.width.toFloat()
            } else {
                fragment.newGraphData = fragment.findNextDayWithData(-1)
                translationX = fragment.graphLiveView?.width?.toFloat() ?: 0f
            }
        } catch (e: NetworkUnavailableException) {
            // Without network, newGraphData stays null, so the main-thread block below starts no
            // animation.
            fragment.newGraphData = null
        }
        // Slide the visible view out; the new day is shown when the animation ends
        withContext(Dispatchers.Main) {
            if (fragment.newGraphData != null) {
                if (fragment.graphLiveView != null && fragment.graphLiveView?.visibility == View.VISIBLE) {
                    fragment.graphLiveView?.animate()?.translationX(translationX)?.setDuration(300)
                            ?.alpha(0f)?.setListener(fragment.animateInAdapter)
                } else {
                    fragment.noDataTodayLayout?.animate()?.translationX(translationX)?.setDuration(300)
                            ?.alpha(0f)?.setListener(fragment.animateInAdapter)
                }
            }
        }
    }
}
