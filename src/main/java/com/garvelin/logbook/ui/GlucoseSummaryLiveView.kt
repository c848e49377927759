/*
 * Plugs a GlucoseSummaryView into a loading-image live view base class. It supplies a skeleton
 * drawable for loading and an inflated error layout showing a blurred pie-chart image. Its
 * renderer passes the stats bundle from HomeData on to the summary view.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.garvelin.logbook.R
import com.garvelin.logbook.model.HomeData
import com.garvelin.ui.live.LoadingImageLiveViewWithErrorView

import java.util.Date

class GlucoseSummaryLiveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LoadingImageLiveViewWithErrorView<HomeData, Date, GlucoseSummaryView>(context, attrs, defStyle) {

    init {
        content = GlucoseSummaryView(context)
    }

    override fun initErrorView(): View {
        // The layout is inflated with a null parent, so the layout params on its root element are
        // not applied.
        return LayoutInflater.from(context).inflate(R.layout.loading_image_view_error_layout, null).apply {
            findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_blurred_piechart_widget)
        }
    }

    override fun renderContent(data: HomeData) {
        content?.refreshView(data.statsBundle)
    }

    override val loadingImageResId: Int get() {
        return R.drawable.ic_pie_chart_skeleton_loading
    }
}
