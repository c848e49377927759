/*
 * Renders an insulin summary card in one of three states: a filled statistics block, an
 * empty-state prompt, or a data-hidden panel. setData first picks labels and card types from the
 * insulin source, then passes the bundle to setupView. setupView fills the title, subtitle and
 * units in every case, then chooses the state. The empty and hidden states both run
 * setupEmptyView, which wires a dismiss action that records the card type in preferences and calls
 * the listener registered through setOnDismissedListener.
 */
package com.garvelin.logbook.ui.card.add_event

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.garvelin.config.AppConfig
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.i18n.InputUtility
import com.garvelin.library.ui.GarvelinSingleLineTextView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.BaseHomeDataSource
import com.garvelin.logbook.ui.card.primary_data.StatsComponentView
import com.garvelin.logbook.utility.capitalizeWords
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.EmptyHealthDataView
import com.garvelin.ui.views.SimplePieChart
import app.preferences.AppPreferences

/**
 * Compound card view that inflates its own layout into itself and looks up every child once during
 * construction, so all child fields are non-null after init.
 */
class InsulinStatsView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr), Skinnable {

    // Source-specific snapshot built by setData, so setupView can handle pen, manual and pump
    // insulin with one code path; premixed is null only for the pump branch.
    data class StatsData(
        val totalInsulin: Float,
        val bolus: Float,
        val basal: Float,
        val premixed: Float?,
        val insulinPercentages: BaseHomeDataSource.InsulinPercentages,
        val sourceDevices: List<GKSyncDevice>,
        val isEmpty: Boolean,
        val insulinType: AddEventStatsComponent.Type,
        val emptyType: EmptyHealthDataView.Type
    )

    private val bottomDivider: View
    private val titleAddEventType: GarvelinSingleLineTextView
    private val subtitle: GarvelinTextView
    private val units: GarvelinTextView
    private val averagePerDay: GarvelinTextView
    private val pieChart: SimplePieChart
    private val firstRow: StatsComponentView
    private val secondRow: StatsComponentView
    private val thirdRow: StatsComponentView
    private val stats: RelativeLayout
    // Public so callers can reach the empty-state child directly; it is also the only child
    // returned for skinning.
    val emptyStateView: EmptyHealthDataView
    private val dataHiddenView: View

    override var skin: Skin? = null

    // Looks the child up by id on each call rather than using the emptyStateView field; both refer
    // to the same view after init.
    override fun getSkinnableChildren(): List<Any> = listOf(findViewById<View>(R.id.emptyStateView))

    // Read when the empty view's secondary action fires, not when that action is wired, so a
    // listener set after setData still receives the call.
    private var onDismissedListener: (() -> Unit)? = null

    init {
        // Must run before the lookups below, because the children only exist once the layout has
        // been inflated and attached to this view.
        initView(context)
        bottomDivider = findViewById(R.id.bottomDivider)
        titleAddEventType = findViewById(R.id.titleAddEventType)
        subtitle = findViewById(R.id.subtitle)
        units = findViewById(R.id.units)
        averagePerDay = findViewById(R.id.averagePerDay)
        pieChart = findViewById(R.id.pieChart)
        firstRow = findViewById(R.id.firstRow)
        secondRow = findViewById(R.id.secondRow)
        thirdRow = findViewById(R.id.thirdRow)
        stats = findViewById(R.id.stats)
        emptyStateView = findViewById(R.id.emptyStateView)
        dataHiddenView = findViewById(R.id.dataHiddenView)
    }

    fun hideBottomDivider() {
        bottomDivider.visibility = View.GONE
    }

    // A null insulin returns early and leaves the card exactly as it was, including any earlier
    // state.
    fun setData(insulin: BaseHomeDataSource.Insulin?, currentSources: List<GKSyncDevice>?, isAntiDB: Boolean, config: AppConfig?) {
        if (insulin == null) return

        // PEN and MANUAL keep averagePremixed, while every other source passes null premixed, so
        // pump cards never show the third row.
        val statsData = when (insulin.source) {
            BaseHomeDataSource.InsulinSource.PEN -> StatsData(
                insulin.averageTotalInsulin,
                insulin.averageBolus,
                insulin.averageBasal,
                insulin.averagePremixed,
                insulin.getInsulinPercentages(),
                insulin.sourceDevices,
                insulin.isEmpty(),
                AddEventStatsComponent.Type.PEN_INSULIN,
                EmptyHealthDataView.Type.PEN_INSULIN
            )
            BaseHomeDataSource.InsulinSource.MANUAL -> StatsData(
                insulin.averageTotalInsulin,
                insulin.averageBolus,
                insulin.averageBasal,
                insulin.averagePremixed,
                insulin.getInsulinPercentages(),
                insulin.sourceDevices,
                insulin.isEmpty(),
                AddEventStatsComponent.Type.MANUAL_INSULIN,
                EmptyHealthDataView.Type.MANUAL_INSULIN
            )
            else -> StatsData(
                insulin.averageTotalInsulin,
                insulin.averageBolus,
                insulin.averageBasal,
                null,
                insulin.getInsulinPercentages(),
                insulin.sourceDevices,
                insulin.isEmpty(),
                AddEventStatsComponent.Type.PUMP_INSULIN,
                EmptyHealthDataView.Type.PUMP_INSULIN
            )
        }

        setupView(statsData, currentSources, isAntiDB, config)
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_insulin_stats_generic, this, true)
    }

    private fun setupBaseStatsVisibility() {
        emptyStateView.visibility = View.GONE
        dataHiddenView.visibility = View.GONE
        stats.visibility = View.VISIBLE
    }

    // Reuses the empty-view setup for the subtitle, dash text and dismiss wiring, then swaps which
    // panel is visible; stats stays GONE because setupEmptyView hid it.
    private fun setupDataHiddenView(type: EmptyHealthDataView.Type, sources: List<GKSyncDevice>? = null, config: AppConfig?) {
        setupEmptyView(type, sources, config = config)
        emptyStateView.visibility = View.GONE
        dataHiddenView.visibility = View.VISIBLE
    }

    // deviceTypes defaults to an empty list, and all() on an empty list is true, so every call in
    // this class passes true as the last argument to setEmptyViewType.
    private fun setupEmptyView(
        type: EmptyHealthDataView.Type,
        sources: List<GKSyncDevice>?,
        deviceTypes: List<SyncDeviceType> = listOf(),
        config: AppConfig?
    ) {
        // Only the three insulin empty types are accepted; any other EmptyHealthDataView.Type
        // throws, so callers must pass the emptyType from StatsData.
        val statType = when (type) {
            EmptyHealthDataView.Type.PUMP_INSULIN -> AddEventStatsComponent.Type.PUMP_INSULIN
            EmptyHealthDataView.Type.PEN_INSULIN -> AddEventStatsComponent.Type.PEN_INSULIN
            EmptyHealthDataView.Type.MANUAL_INSULIN -> AddEventStatsComponent.Type.MANUAL_INSULIN
            else -> throw Exception("Type not supported")
        }

        emptyStateView.visibility = View.VISIBLE
        dataHiddenView.visibility = View.GONE
        stats.visibility = View.GONE

        averagePerDay.text = context.getString(R.string.dash_dash)
        // Recomputes the subtitle from the filtered sources, overwriting the one setupView set
        // from the unfiltered sourceDevices.
        subtitle.text = AddEventStatsComponent.ViewModel.getSubtitleStringFromSyncDevices(context, statType, sources)

        // The preference key is the enum name from toString(), so renaming a Type constant changes
        // which stored dismissals match.
        emptyStateView.setOnSecondaryActionListener {
            AppPreferences.addDismissedStatCard(context, type.toString())
            onDismissedListener?.invoke()
        }

        emptyStateView.setEmptyViewType(type, config, deviceTypes.all { it == SyncDeviceType.NO_METER })
        // Runs after the empty view type has been set, so the skin is applied to the configured
        // view.
        readAndApplySkin(context)
    }

    private fun setupView(data: StatsData, currentSources: List<GKSyncDevice>?, isAntiDB: Boolean, config: AppConfig?) {
        titleAddEventType.text =
            AddEventStatsComponent.ViewModel.getInsulinTitleText(context, data.insulinType).capitalizeWords()

        subtitle.text = AddEventStatsComponent.ViewModel.getSubtitleStringFromSyncDevices(
            context,
            data.insulinType,
            data.sourceDevices
        )

        units.text = AddEventStatsComponent.ViewModel.getUnitsText(context, data.insulinType)

        // The hidden branch is checked before isEmpty, so a card with data still shows the hidden
        // panel when isAntiDB is false.
        if (!isAntiDB) {
            val sources = getFilteredDevicesForEmptyCard(data, currentSources)
            setupDataHiddenView(data.emptyType, sources = sources, config = config)
            return
        }

        if (data.isEmpty) {
            val sources = getFilteredDevicesForEmptyCard(data, currentSources)
            setupEmptyView(
                data.emptyType,
                sources = sources,
                config = config
            )
        } else {
            setupBaseStatsVisibility()
            // Total insulin is rounded to one decimal; the three rows below show their own rounded
            // averages, so their sum may differ slightly from this value.
            averagePerDay.text = InputUtility.formatAndRoundNumber(data.totalInsulin, 1, true)

            // Clears earlier slices so repeated setData calls do not stack items in the chart.
            pieChart.removeAllItems()
            pieChart.pieRotation = 140

            val insulinPercentages = data.insulinPercentages

            // A row is hidden only when its value is exactly zero. For example, bolus 0f, basal
            // 20f and premixed null show only the second row and add a single basal slice.
            if (data.bolus == 0f) {
                firstRow.visibility = View.GONE
            } else {
                firstRow.visibility = View.VISIBLE
                val avgBolusUnits = context.getString(
                    R.string.bolus_units,
                    InputUtility.formatAndRoundNumber(data.bolus, 1, true)
                )
                // The percentage text comes from insulinPercentages from the data source, while
                // the chart slice uses the raw average, so the two come from different inputs.
                val percentage = context.getString(R.string.value_int_percent, insulinPercentages.bolus)

                firstRow.updateWithTitle(
                    context.getString(R.string.bolus_per_day),
                    percentage,
                    avgBolusUnits,
                    R.drawable.ic_bolus_dot
                )

                pieChart.addItem(data.bolus, ContextCompat.getColor(context, R.color.insulinBolus))
            }

            if (data.basal == 0f) {
                secondRow.visibility = View.GONE
            } else {
                secondRow.visibility = View.VISIBLE
                val avgBasalUnits = context.getString(
                    R.string.bolus_units,
                    InputUtility.formatAndRoundNumber(data.basal, 1, true)
                )
                val percentage = context.getString(R.string.value_int_percent, insulinPercentages.basal)

                secondRow.updateWithTitle(
                    context.getString(R.string.basal_per_day),
                    percentage,
                    avgBasalUnits,
                    R.drawable.ic_basal_dot
                )

                pieChart.addItem(data.basal, ContextCompat.getColor(context, R.color.insulinBasal))
            }

            // Null premixed (pump source) and zero premixed both hide the third row.
            if (data.premixed == null || data.premixed == 0f) {
                thirdRow.visibility = View.GONE
            } else {
                thirdRow.visibility = View.VISIBLE
                val avgPremixedUnits = context.getString(
                    R.string.bolus_units,
                    InputUtility.formatAndRoundNumber(data.premixed, 1, true)
                )
                val percentage = context.getString(R.string.value_int_percent, insulinPercentages.premixed)

                thirdRow.updateWithTitle(
                    context.getString(R.string.premixed_per_day),
                    percentage,
                    avgPremixedUnits,
                    R.drawable.ic_premixed_dot
                )

                pieChart.addItem(data.premixed, ContextCompat.getColor(context, R.color.insulinPremixed))
            }

            // This only ever makes the chart visible; it does not set the chart to GONE when all
            // rows are hidden.
            if (firstRow.visibility == View.VISIBLE || secondRow.visibility == View.VISIBLE || thirdRow.visibility == View.VISIBLE) {
                pieChart.visibility = View.VISIBLE
            }
        }
    }

    // Prefers the insulin's own source devices and falls back to currentSources only when that
    // list is empty. For non-manual types a null fallback stays null; for manual types it becomes
    // an empty list before filtering.
    private fun getFilteredDevicesForEmptyCard(statsData: StatsData, currentSources: List<GKSyncDevice>?): List<GKSyncDevice>? {
        var sources = if (statsData.sourceDevices.isNotEmpty()) statsData.sourceDevices else currentSources

        // Manual insulin cards only keep InPen devices
        if (statsData.insulinType == AddEventStatsComponent.Type.MANUAL_INSULIN) {
            // Example: sourceDevices empty and currentSources holding a pump and an InPen gives a
            // manual card a list with just the InPen.
            sources = (sources ?: listOf()).filter {
                SyncDeviceStorageManager.identify(context, it) == SyncDeviceType.COMPANION_MEDICAL_INPEN
            }
        }

        return sources
    }

    // Replaces any earlier listener; only one callback is kept.
    fun setOnDismissedListener(l: () -> Unit) {
        this.onDismissedListener = l
    }
}
