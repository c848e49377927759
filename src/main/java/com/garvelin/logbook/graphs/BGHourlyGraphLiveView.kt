/*
 * Wraps a BGHourlyGraphView in a loading-image live view, showing it only when the stored glucose
 * data source is "bg" and then passing the bundle's BG readings to it.
 */
package com.garvelin.logbook.graphs

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.GarvelinOverlayFragment
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import java.util.Date

class BGHourlyGraphLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<GraphStatsBundle, Date, BGHourlyGraphView>(context, attrs, defStyleAttr) {

    /**
     * Returns an empty Rect when the content has not been created.
     */
    fun getRectInfo(): Rect {
        return content?.getRectInfo() ?: Rect()
    }

    fun setOnInfoClickListener(listener: GarvelinOverlayFragment.OnInfoClickListener) {
        content?.setOnInfoClickListener(listener)
    }

    init {
        content = BGHourlyGraphView(context)
    }

    override val loadingImageResId: Int get() = R.drawable.ic_graphs_skeleton_loading

    override fun renderContent(data: GraphStatsBundle) {
        // Any other data source hides the graph entirely, and the readings are not refreshed in
        // that case.
        if(AppPreferences.getGlucoseDataSource(context) == "bg" ) {
            content?.refreshView(data.bgReadings)

            // Converts 16 dp on every side to pixels, for example 32 px at a density of 2;
            // reassigning layoutParams afterwards makes the new margins take effect.
            val layoutParams = content?.layoutParams as ViewGroup.MarginLayoutParams?
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                context.resources.displayMetrics
            ).toInt()

            layoutParams?.setMargins(margin, margin, margin, margin)
            content?.layoutParams = layoutParams
            content?.visibility = View.VISIBLE
        } else {
            content?.visibility = View.GONE
        }
    }
}
