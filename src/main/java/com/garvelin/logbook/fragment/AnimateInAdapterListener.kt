/*
 * Finishes a day swipe on HistoryFragment. When the slide-out ends, it draws the data already
 * stored in newGraphData and scrolls the list to the matching event. It then snaps both graph
 * views back to their place at once and fades them in over 200 ms.
 */
package com.garvelin.logbook.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.garvelin.util.DateUtil

internal class AnimateInAdapterListener(private val fragment: HistoryFragment) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        fragment.refreshGraph(fragment.newGraphData)
        // If graphDate is null, distantPastDate is looked up instead, and a missing adapter or
        // position falls back to row 0.
        fragment.scrollToEvent(fragment.listAdapter?.getItemPosition(fragment.graphDate ?: DateUtil.distantPastDate) ?: 0, -1)
        // Snap the views back into place, then fade them in again
        fragment.noDataTodayLayout?.animate()?.setDuration(0)?.translationX(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                fragment.noDataTodayLayout?.animate()?.setDuration(200)?.alpha(1f)
            }
        })
        fragment.graphLiveView?.animate()?.setDuration(0)?.translationX(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                fragment.graphLiveView?.animate()?.setDuration(200)?.alpha(1f)
            }
        })
    }
}
