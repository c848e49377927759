package com.garvelin.logbook.utility

import android.os.Handler
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
import android.widget.ListView
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.adapter.HistoryAdapter
import com.garvelin.util.DateUtil
import com.segment.analytics.Properties
import java.util.Date

class HistoryScrollTrackingHelper(
    private var listView: ListView,
    private var listAdapter: HistoryAdapter,
    private var listener: ScrollTrackingInterface?
) {
    var isScrolling = false

    private var oldPosition = 0
    private var oldOffset = 0

    /**
     * Handler() attaches to the Looper of the constructing thread, so this helper must be created
     * on a thread that has one, normally the main thread.
     */
    private var logEventHandler = Handler()

    interface ScrollTrackingInterface {
        fun saveScrollState(oldPosition: Int, oldOffset: Int)
    }

    // Compares the first visible row with the last recorded one, then records the current position.
    private val isScrollingUp: Boolean
        get() {
            val newOffset = listView.firstVisiblePosition
            // With no child views the top is taken as 0.
            val top = listView.getChildAt(0)?.top ?: 0
            // Up means the first visible index did not grow and, on the same row, the top did not
            // move up the screen; e.g. old 5/-20, new 5/-10 gives true, logged as "forward".
            val scrollingUp = oldPosition >= newOffset && (oldPosition != newOffset || oldOffset <= top)
            oldPosition = newOffset
            oldOffset = top
            return scrollingUp
        }

    private fun logScrollHistory() {
        val eventProperties = Properties()
        val showingTime = listAdapter.headerTime
        val today = Date()
        val difference = DateUtil.getDifferenceInDays(Date(showingTime), today)
        eventProperties.put(EventLoggingConstants.EventProperty.DAYS_UNTIL_TODAY.toString(), difference)
        eventProperties.put(EventLoggingConstants.EventProperty.DIRECTION.toString(), (if (isScrollingUp) "forward" else "backward"))
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.SCROLLED_HISTORY, eventProperties)
        // Must run after isScrollingUp has been read, because that getter overwrites oldPosition
        // and oldOffset with the current first visible row and its top.
        listener?.saveScrollState(oldPosition, oldOffset)
    }

    fun update(scrollState: Int, scrollPosition: Int, scrollOffset: Int) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            oldPosition = scrollPosition
            oldOffset = scrollOffset
            isScrolling = true
            // A new touch scroll cancels a pending log, so several quick scrolls produce one
            // event.
            logEventHandler.removeCallbacksAndMessages(null)
        }
        // Log once the list has settled after a user-driven scroll.
        if ((scrollState == SCROLL_STATE_IDLE) && isScrolling) {
            isScrolling = false
            // Logs 1000 ms after settling; direction is measured against the values recorded when
            // the touch scroll began.
            logEventHandler.postDelayed({ logScrollHistory() }, 1000)
        }
    }
}
