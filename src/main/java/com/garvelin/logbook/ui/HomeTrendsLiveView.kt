/*
 * Hosts a HomeTrendsView in a cached-display loading-image live view and renders it from state
 * pushed in beforehand, not from the HomeData passed to renderContent. refreshParams and
 * timeFrameChanged store that state. renderContent first notifies any StateListener, then either
 * hides the trends view or refreshes it with the stored time frame.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.logbook.R
import com.garvelin.logbook.model.HomeData
import com.garvelin.mids.ui.MidsStatusView
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay

import java.util.Date

class HomeTrendsLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<HomeData, Date, HomeTrendsView>(context, attrs, defStyle) {

    private var hasAddEventData: Boolean = false
    private var hasReadingData: Boolean = false
    private var midsStatus: MidsStatusView.MidsStatus? = null
    private lateinit var startDate: Date
    private lateinit var endDate: Date
    private lateinit var timeFrameDuration: TimeFrameDuration
    private var listener: StateListener? = null

    interface StateListener {
        fun updateState()
    }

    init {
        content = HomeTrendsView(context, attrs)
    }

    fun setGoToTrendsScreenListener(listener: HomeTrendsView.TrendsScreenListener?) {
        content?.setGoToTrendsScreenListener(listener)
    }

    override fun renderContent(data: HomeData) {
        listener?.updateState()
        // With no readings, no added events and a null status, the view is hidden and the lateinit
        // dates are never read. So timeFrameChanged must come first only for renders that reach
        // the refresh branch.
        if (!hasReadingData && !hasAddEventData && midsStatus == null) {
            content?.visibility = View.GONE
        } else {
            content?.refresh(startDate, endDate, timeFrameDuration)
        }
    }

    override val loadingImageResId: Int get() {
        return R.drawable.ic_home_trends_skeleton_loading
    }

    /**
     * Only stores the flags; nothing is redrawn until the next renderContent call.
     */
    fun refreshParams(hasAddEventData: Boolean, hasReadingData: Boolean, midsStatus: MidsStatusView.MidsStatus?) {
        this.hasAddEventData = hasAddEventData
        this.hasReadingData = hasReadingData
        this.midsStatus = midsStatus
    }

    fun setHomeTrendsLiveViewInterface(listener: StateListener) {
        this.listener = listener
    }

    fun timeFrameChanged(startDate: Date, endDate: Date, timeFrameDuration: TimeFrameDuration) {
        this.startDate = startDate
        this.endDate = endDate
        this.timeFrameDuration = timeFrameDuration
    }
}
