/*
 * Shows stats pages in a ViewPager with left and right arrow buttons and linked tabs. The selected
 * page index is stored in AppPreferences on every page change and restored on creation and when
 * the first adapter is set. refresh pushes a StatsBundle into a single HomeDataSource and creates
 * the StatsSwiperAdapter on its first call. Later calls hand the same source to that adapter and
 * notify it. The right arrow's frame also gives the anchor point for a tooltip.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.preferences.AppPreferences
import com.garvelin.library.ui.tooltip.TooltipCoordinateResolver
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.StatsSwiperAdapter
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.stats.StatsBundle
import com.garvelin.util.GKConfig
import com.google.android.material.tabs.TabLayout

class StatsSwiper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), TooltipCoordinateResolver {
    private val frmRightArrow: FrameLayout
    private val viewPager: ViewPager
    private val leftArrow: ImageView
    private val rightArrow: ImageView
    private var homeDataSource: HomeDataSource? = null
    private var currentAdapter: StatsSwiperAdapter? = null
    val adapter: StatsSwiperAdapter?
        get() = currentAdapter

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.stats_swiper, this, true)
        frmRightArrow = findViewById(R.id.frmRightArrow)
        viewPager = findViewById(R.id.viewPager)
        leftArrow = findViewById(R.id.leftArrow)
        rightArrow = findViewById(R.id.rightArrow)
        // Each arrow moves one page with smooth scrolling. showHideViewPagerArrows hides an arrow
        // at the matching end.
        leftArrow.setOnClickListener {
            val currentItem = viewPager.currentItem
            viewPager.setCurrentItem(currentItem - 1, true)
        }
        rightArrow.setOnClickListener {
            val currentItem = viewPager.currentItem
            viewPager.setCurrentItem(currentItem + 1, true)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                showHideViewPagerArrows()
                // Persists every selection, so a recreated swiper opens on the same page.
                AppPreferences.setStatsIndex(context, position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // No adapter is set yet at this point, so refresh applies the saved index again right
        // after it creates the adapter.
        viewPager.currentItem = AppPreferences.getStatsIndex(context)
        homeDataSource = HomeDataSource()
    }

    private fun showHideViewPagerArrows() {
        if (viewPager.currentItem == 0) {
            leftArrow.visibility = View.GONE
        } else {
            leftArrow.visibility = View.VISIBLE
        }
        // With no adapter the right arrow stays visible. With 3 pages, index 2 hides it.
        if (adapter != null && viewPager.currentItem == adapter!!.count - 1) {
            rightArrow.visibility = View.GONE
        } else {
            rightArrow.visibility = View.VISIBLE
        }
    }

    fun addOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        viewPager.addOnPageChangeListener(listener)
    }

    /**
     * The x value sits 5dp left of the right arrow frame's left edge, and y is the frame's
     * vertical middle, both in the parent's coordinates. At density 2 with left 300, top 40 and
     * bottom 100, this gives (290, 70).
     */
    override fun getTooltipCoordinates(): PointF {
        return PointF(
                frmRightArrow.left - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics),
                frmRightArrow.top + (frmRightArrow.bottom - frmRightArrow.top) / 2f
        )
    }

    fun refresh(fragmentManager: FragmentManager?, statsBundle: StatsBundle) {
        // A local copy lets the nullable property smart-cast; init always assigns it, so this
        // branch runs on every call.
        val homeDataSource = this.homeDataSource
        if (homeDataSource != null) {
            // The data source is refreshed before the adapter is created or notified, so pages
            // read the new stats.
            homeDataSource.refresh(statsBundle, GKConfig.isCro(context))
            if (adapter == null) {
                setAdapter(StatsSwiperAdapter(context, viewPager, fragmentManager, homeDataSource))
                viewPager.currentItem = AppPreferences.getStatsIndex(context)
            } else {
                if (adapter != null) {
                    adapter!!.setDataSource(homeDataSource)
                }
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                showHideViewPagerArrows()
            }
        }
    }

    /**
     * The layout must contain a TabLayout with id tabs. The tabs are rebound to the pager on every
     * call, and the arrows are recomputed for the new page count.
     */
    fun setAdapter(adapter: StatsSwiperAdapter?) {
        currentAdapter = adapter
        viewPager.adapter = adapter
        (findViewById<View>(R.id.tabs) as TabLayout).setupWithViewPager(viewPager)
        showHideViewPagerArrows()
    }
}
