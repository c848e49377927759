/*
 * Base for home statistics cards that show either a full layout or an empty-state layout inside
 * one fragment. onCreateView chooses the layout from isCardEmpty. Later refreshes go through
 * updateCard(view), which compares isCardEmpty with isShowingEmptyCard. When they disagree, it
 * inflates the other layout and swaps it into the fragment's root; otherwise it updates the
 * current view via updateView. While resumed, the fragment subscribes to the app configuration
 * subject and re-reads a stats-card feature flag on each non-null emission.
 */
package com.garvelin.logbook.fragment.swiper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.HomeStatsCardFeature
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.datasource.HomeDataSource
import io.reactivex.disposables.CompositeDisposable

abstract class StatCardFragment : Fragment(), Configurable {
    private var statsTag: String? = null
    /**
     * True while the empty layout is displayed. It is set by createCard and createEmptyCard and
     * compared with isCardEmpty to detect a stale layout.
     */
    private var isShowingEmptyCard: Boolean = false
    /**
     * Replaced on each resume because a disposed CompositeDisposable disposes anything added to it
     * later.
     */
    private var subscription = CompositeDisposable()
    protected var statsCardFeatureFlag = FeatureFlag.ENABLED

    protected abstract val cardLayout: Int

    abstract val isCardEmpty: Boolean

    abstract fun updateCard(dataSource: HomeDataSource)

    protected abstract fun updateView(view: View?)

    /**
     * Replaces every child of the fragment's root, so the root must be a ViewGroup; before the
     * view exists, nothing happens.
     */
    private fun changeCard(newCard: View) {
        val vg = view as ViewGroup?
        if (vg != null) {
            vg.removeAllViews()
            vg.addView(newCard)
        }
    }

    private fun createCard(inflater: LayoutInflater, container: ViewGroup?): View {
        // The flag is cleared before updateCard so that isWrongCard treats the full layout as
        // current and the call falls through to updateView on the new view.
        isShowingEmptyCard = false
        val view = inflater.inflate(cardLayout, container, false)
        updateCard(view)
        return view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return if (isCardEmpty) createEmptyCard(inflater, container, savedInstanceState) else createCard(inflater, container)
    }

    private val isWrongCard: Boolean get() {
        if (activity == null) return false
        // For example, when data has become empty (true) while the full card shows (false), the
        // result is true and a swap follows. A detached fragment never swaps.
        return isCardEmpty xor isShowingEmptyCard
    }

    /**
     * Overrides must call super to set the flag. Their returned view is what updateCard asserts
     * non-null.
     */
    protected open fun createEmptyCard(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isShowingEmptyCard = true
        return null
    }

    protected fun setHeader(view: View, cardTitle: Int, cardIcon: Int) {
        val title = view.findViewById<GarvelinTextView>(R.id.stats_card_title)
        val subtitle = view.findViewById<GarvelinTextView>(R.id.stats_card_subtitle)
        val icon = view.findViewById<ImageView>(R.id.stats_card_icon)

        // The meal card gets a plain average subtitle; every other card gets a per-day average.
        if (this is MealBgCardFragment) {
            subtitle.setText(R.string.avg)
        } else {
            subtitle.setText(R.string.avg_day)
        }
        title.setText(cardTitle)
        icon.setImageResource(cardIcon)
    }

    protected fun updateCard(view: View?) {
        if (isWrongCard) {
            val inflater = LayoutInflater.from(activity)
            val newCard =
                if (!isCardEmpty && isShowingEmptyCard)
                    createCard(inflater, this.view as ViewGroup?)
                else
                    createEmptyCard(inflater, this.view as ViewGroup?, null)
            changeCard(newCard!!)
        } else {
            updateView(view)
        }
    }

    protected fun setStatsTag(tag: String) {
        statsTag = tag
    }

    override fun onPause() {
        subscription.dispose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        subscription = CompositeDisposable()

        val appConfigSubject = MainActivity.appConfigSubject
        appConfigSubject?.let {
            subscription.add(
                it.subscribe { appConfig: AppConfig? ->
                    if (appConfig != null) {
                        applyConfig(appConfig)
                    }
                }
            )
        }
    }

    override fun applyConfig(config: AppConfig) {
        val penCardFeature = HomeStatsCardFeature.PEN_INSULIN
        val penCardFeaturePath = config.getPathForClass(Feature.HomeStatsCard::class.java).toTypedArray()
        // Takes the flag paired with the pen-insulin feature name under the stats-card path, or
        // ENABLED when no entry matches.
        val flag = config.featuresForPath(*penCardFeaturePath).firstOrNull { it.first == penCardFeature.stringValue() }?.second as FeatureFlag? ?: FeatureFlag.ENABLED
        if (this.statsCardFeatureFlag != flag) {
            this.statsCardFeatureFlag = flag
            updateCard(view)
        }
        updateCard(view)
    }
}
