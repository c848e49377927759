/*
 * Shows a StatsSwiper inside a loading-image live view and, when HomeData is rendered, either
 * refreshes the swiper with the data's stats bundle or hides it. Call setFragmentManager before
 * any render that reaches the refresh branch, because reading the lateinit field before it is set
 * throws.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentManager
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.model.HomeData
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import java.util.Date

class StatsSwiperLiveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LoadingImageLiveViewWithCachedDisplay<HomeData, Date, StatsSwiper>(context, attrs, defStyle) {

    override val loadingImageResId = R.drawable.ic_home_stats_swiper_loading

    private lateinit var fragmentManager: FragmentManager

    init {
        content = StatsSwiper(context, attrs)
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    override fun renderContent(data: HomeData) {
        // The cast throws a ClassCastException if the data carries any other kind of data source.
        val dataSource = data.dataSource as HomeDataSource

        // The swiper is shown when add-event data exists or glucose reports meal data. A null
        // glucose counts as no meal data.
        if (dataSource.isAddEventDataPresent() ||
            dataSource.glucose?.hasMealData == true) {
            content?.refresh(fragmentManager, data.statsBundle)
            content?.visibility = View.VISIBLE
        } else {
            content?.visibility = View.GONE
        }
    }
}
