/*
 * A home-screen card showing average total insulin per day above three per-source rows for pump,
 * pen and manual insulin. setData stores the data source and its feature map, then drawView fills
 * the header and decides which rows are visible. drawView also finds the last visible row so its
 * bottom divider can be hidden. A dismissal inside any row re-runs drawView, and once all three
 * rows are gone the card's own dismissed listener fires.
 */
package com.garvelin.logbook.ui.card.add_event

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible

import app.preferences.AppPreferences

import com.garvelin.config.FeatureEnum
import com.garvelin.config.FeatureFlag
import com.garvelin.config.HomeStatsCardFeature
import com.garvelin.i18n.InputUtility
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.RedesignHomeDataSource
import com.garvelin.logbook.utility.RedesignHomeCardUtil
import com.garvelin.ui.views.EmptyHealthDataView

class AllInsulinStatsView : LinearLayoutCompat {

    private val subtitle: GarvelinTextView
    private val units: GarvelinTextView
    private val averagePerDay: GarvelinTextView
    private val pumpInsulinStatsView: InsulinStatsView
    private val penInsulinStatsView: InsulinStatsView
    private val manualInsulinStatsView: InsulinStatsView

    /**
     * Assigned only in setData, so drawView and the row callbacks it registers must not run before
     * setData; reading this earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var redesignHomeDataSource: RedesignHomeDataSource
    private lateinit var featureMap: Map<FeatureEnum, FeatureFlag>
    private var onDismissedListener: (() -> Unit)? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Attaching to this layout makes the inflated children part of the card, which is why the
        // findViewById lookups below can resolve them in the constructor.
        LayoutInflater.from(context)
                .inflate(R.layout.view_insulin_stats_component, this, true)
        subtitle = findViewById(R.id.subtitle)
        units = findViewById(R.id.units)
        averagePerDay = findViewById(R.id.averagePerDay)
        pumpInsulinStatsView = findViewById(R.id.pumpInsulinStatsView)
        penInsulinStatsView = findViewById(R.id.penInsulinStatsView)
        manualInsulinStatsView = findViewById(R.id.manualInsulinStatsView)
    }

    private fun drawView() {
        subtitle.text = context.getText(R.string.total_insulin_per_day)
        // The whole card's unit label uses the pen-insulin type, whichever rows end up visible.
        units.text =
                AddEventStatsComponent.ViewModel.getUnitsText(
                        context,
                        AddEventStatsComponent.Type.PEN_INSULIN
                )
        // Only an average that is present and empty shows the dash; a null average skips the dash
        // and goes to the formatting branch with a null value.
        averagePerDay.text =
                if (redesignHomeDataSource.averageInsulin?.isEmpty() == true) {
                    context.getString(R.string.dash_dash)
                } else {
                    InputUtility.formatAndRoundNumber(
                            redesignHomeDataSource.averageInsulin?.averageTotalInsulin,
                            1,
                            true
                    )
                }
        // Each of these three values carries the last visible row seen so far, or null. A visible
        // row replaces the carried value, and a hidden row passes the previous one through.
        // Example: pump shown, pen without data, manual dismissed gives showLastDivider3 =
        // pumpInsulinStatsView.
        val showLastDivider =
                if (redesignHomeDataSource.hasPumpInsulinData) {
                    // A row is shown only when the source reports data for it and its empty card
                    // is not in the stored dismissed set.
                    if (isEmptyCardDismissed(redesignHomeDataSource, EmptyHealthDataView.Type.PUMP_INSULIN)) {
                        pumpInsulinStatsView.isVisible = false
                        null
                    } else {
                        pumpInsulinStatsView.isVisible = true
                        // The row's own dismissal redraws the whole card, so visibility, the
                        // divider and the all-hidden check are recomputed.
                        pumpInsulinStatsView.setOnDismissedListener { drawView() }
                        pumpInsulinStatsView.setData(
                                redesignHomeDataSource.insulin,
                                redesignHomeDataSource.syncedPumpDevices,
                                isFeatureEnabled(HomeStatsCardFeature.PUMP_INSULIN),
                                redesignHomeDataSource.appConfig
                        )
                        pumpInsulinStatsView
                    }
                } else {
                    pumpInsulinStatsView.isVisible = false
                    null
                }
        val showLastDivider2 =
                if (redesignHomeDataSource.hasPenInsulinData) {
                    if (isEmptyCardDismissed(redesignHomeDataSource, EmptyHealthDataView.Type.PEN_INSULIN)) {
                        penInsulinStatsView.isVisible = false
                        showLastDivider
                    } else {
                        penInsulinStatsView.isVisible = true
                        penInsulinStatsView.setOnDismissedListener { drawView() }
                        penInsulinStatsView.setData(
                                redesignHomeDataSource.penInsulin,
                                redesignHomeDataSource.syncedInsulinPenDevices,
                                isFeatureEnabled(HomeStatsCardFeature.PEN_INSULIN),
                                redesignHomeDataSource.appConfig
                        )
                        penInsulinStatsView
                    }
                } else {
                    penInsulinStatsView.isVisible = false
                    showLastDivider
                }
        val showLastDivider3 =
                if (redesignHomeDataSource.hasManualInsulinData) {
                    if (isEmptyCardDismissed(redesignHomeDataSource, EmptyHealthDataView.Type.MANUAL_INSULIN)) {
                        manualInsulinStatsView.isVisible = false
                        showLastDivider2
                    } else {
                        manualInsulinStatsView.isVisible = true
                        manualInsulinStatsView.setOnDismissedListener { drawView() }
                        // Unlike the pump and pen rows, the manual row always passes true here
                        // instead of consulting the feature map.
                        manualInsulinStatsView.setData(
                                redesignHomeDataSource.manualInsulin,
                                redesignHomeDataSource.syncedManualFromPenDevices,
                                true,
                                redesignHomeDataSource.appConfig
                        )
                        manualInsulinStatsView
                    }
                } else {
                    manualInsulinStatsView.isVisible = false
                    showLastDivider2
                }
        // The last visible stats view shows no bottom divider.
        if (showLastDivider3 != null) {
            showLastDivider3.hideBottomDivider()
        }
        // Every stats view is hidden, so the whole card counts as dismissed.
        if (pumpInsulinStatsView.isGone &&
                        penInsulinStatsView.isGone &&
                        manualInsulinStatsView.isGone
        ) {
            // This runs on every drawView call while all three rows are hidden, so the listener
            // can fire more than once.
            onDismissedListener?.invoke()
        }
    }

    /**
     * Reads the dismissed-card set from AppPreferences on each call, so one draw makes up to three
     * preference reads.
     */
    private fun isEmptyCardDismissed(
            redesignHomeDataSource: RedesignHomeDataSource,
            dataType: EmptyHealthDataView.Type
    ): Boolean =
            RedesignHomeCardUtil.isEmptyCardDismissed(
                    context,
                    redesignHomeDataSource,
                    AppPreferences.getDismissedStatCards(context),
                    dataType
            )

    /**
     * A feature missing from the map counts as enabled; otherwise only ENABLED passes. With an
     * empty map, every feature is enabled.
     */
    private fun isFeatureEnabled(feature: FeatureEnum): Boolean =
            featureMap[feature].let { it == null || it == FeatureFlag.ENABLED }

    /**
     * The add-insulin action is wired only to the manual row's empty state.
     */
    fun setAddInsulinClickListener(listener: View.OnClickListener) {
        manualInsulinStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }

    /**
     * The feature map is taken from the same source, so both stay in step. Each call redraws
     * immediately.
     */
    fun setData(redesignHomeDataSource: RedesignHomeDataSource) {
        this.redesignHomeDataSource = redesignHomeDataSource
        this.featureMap = redesignHomeDataSource.homeAppConfigFeatureMap
        drawView()
    }

    /**
     * Only drawView invokes this listener, so set it before setData to catch a card that is
     * already fully hidden on its first draw.
     */
    fun setOnDismissedListener(listener: () -> Unit) {
        this.onDismissedListener = listener
    }

    /**
     * Applies to the pump and pen rows only; the manual row gets its action from
     * setAddInsulinClickListener.
     */
    fun setOnPrimaryButtonClickListener(listener: View.OnClickListener) {
        pumpInsulinStatsView.emptyStateView.setOnPrimaryActionListener(listener)
        penInsulinStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }
}
