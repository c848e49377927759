/*
 * Renders one card of per-day statistics for a logged event kind (insulin, exercise, food, weight
 * or blood pressure) as a LinearLayout that inflates its own layout. The nested ViewModel object
 * maps each Type to a title, subtitle, illustration and units text. Each public setup*StatsView
 * method first fills the header and up to three StatsComponentView rows from a BaseHomeDataSource
 * model. It then picks one of three states: data hidden, empty, or stats visible. The empty and
 * hidden states go through setupEmptyView, which also wires the dismiss action to AppPreferences
 * and the dismissal listener.
 */
package com.garvelin.logbook.ui.card.add_event

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.garvelin.config.AppConfig
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.util.isFromUsa
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinSingleLineTextView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.BaseHomeDataSource
import com.garvelin.logbook.datasource.DataSourceHelper
import com.garvelin.logbook.ui.card.primary_data.StatsComponentView
import com.garvelin.logbook.utility.BloodPressureUtil
import com.garvelin.logbook.utility.RedesignHomeCardUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.BloodPressureCorruptDataView
import com.garvelin.ui.views.BloodPressureInfoView
import com.garvelin.ui.views.EmptyHealthDataView
import com.garvelin.ui.views.SimplePieChart
import com.garvelin.util.DateUtil

import app.preferences.AppPreferences

class AddEventStatsComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Skinnable {

    /**
     * Stateless mapping from Type to display resources; only getUnitsText for WEIGHT touches the
     * database.
     */
    object ViewModel {

        /**
         * All three insulin types share one title, so callers cannot tell them apart from the
         * title alone.
         */
        fun getTitleText(context: Context, addEventType: Type): String {
            val titleTextId = when (addEventType) {
                Type.PUMP_INSULIN,
                Type.PEN_INSULIN,
                Type.MANUAL_INSULIN -> R.string.insulin
                Type.EXERCISE -> R.string.exercise
                Type.FOOD -> R.string.food
                Type.WEIGHT -> R.string.weight
                Type.BLOOD_PRESSURE -> R.string.blood_pressure
            }
            return context.getString(titleTextId)
        }

        /**
         * Only defined for the three insulin types; any other Type throws a plain Exception
         * instead of returning a fallback.
         */
        fun getInsulinTitleText(context: Context, addEventType: Type): String {
            val titleTextId = when (addEventType) {
                Type.PUMP_INSULIN -> R.string.pumps
                Type.PEN_INSULIN -> R.string.pens
                Type.MANUAL_INSULIN -> R.string.manual_entry
                else -> throw Exception("Invalid usage")
            }
            return context.getString(titleTextId)
        }

        /**
         * Pen and manual insulin map to the same illustration drawable.
         */
        fun getIllustrationResource(addEventType: Type): Int =
            when (addEventType) {
                Type.PUMP_INSULIN -> R.drawable.ic_ae_stats_pump_illustration
                Type.PEN_INSULIN -> R.drawable.ic_ae_stats_manual_insulin_illustration
                Type.MANUAL_INSULIN -> R.drawable.ic_ae_stats_manual_insulin_illustration
                Type.EXERCISE -> R.drawable.ic_ae_stats_exercise_illustration
                Type.FOOD -> R.drawable.ic_ae_stats_food_illustration
                Type.WEIGHT -> R.drawable.ic_ae_stats_weight_illustration
                Type.BLOOD_PRESSURE -> R.drawable.ic_ae_stats_blood_pressure_illustration
            }

        /**
         * Returns the nullable result of ContextCompat.getDrawable for the mapped resource id.
         */
        fun getIllustration(context: Context, addEventType: Type): Drawable? {
            return ContextCompat.getDrawable(context, getIllustrationResource(addEventType))
        }

        /**
         * Static subtitle that the sync-device helpers below fall back to when no device
         * description is available.
         */
        fun getSubtitleText(context: Context, addEventType: Type): String {
            val subtitleTextId = when (addEventType) {
                Type.EXERCISE -> R.string.manual
                Type.FOOD -> R.string.manual_entry
                Type.WEIGHT -> R.string.manual_entry
                Type.MANUAL_INSULIN -> R.string.empty
                Type.PUMP_INSULIN, Type.PEN_INSULIN -> R.string.manually_added
                Type.BLOOD_PRESSURE -> R.string.manual_entry
            }
            return context.getString(subtitleTextId)
        }

        /**
         * For WEIGHT this returns the formatted date of the latest weight entry rather than a unit
         * label. Exercise and blood pressure fall to the else branch; blood pressure callers
         * overwrite the result afterwards.
         */
        fun getUnitsText(context: Context, addEventType: Type): String {
            return when (addEventType) {
                Type.PUMP_INSULIN,
                Type.PEN_INSULIN,
                Type.MANUAL_INSULIN -> context.getString(R.string.units_per_day)
                Type.FOOD -> context.getString(R.string.carbs_per_day)
                Type.WEIGHT -> {
                    val weightDao =
                        DatabaseHelper.getHelper(context).weightsDao
                    // Queries the weights DAO for the newest entry date by its "timestamp" column,
                    // passing the current GMT time as the bound.
                    val weightDate = DataSourceHelper.getLatestEntryDate(
                        weightDao,
                        "timestamp",
                        DateUtil.nowGMT
                    )
                    // A missing entry, or a formatter that returns null, both yield an empty
                    // string, so the units line renders blank rather than failing.
                    if (weightDate != null) {
                        LocalizedDateUtil.formatDateWithShortMonthAndTime(context, weightDate)
                            ?: ""
                    } else {
                        ""
                    }
                }
                else -> context.getString(R.string.empty)
            }
        }

        /**
         * The return inside forEach is non-local, so the first entry that is not NO_METER ends the
         * whole function, and the device string is built from the full list. An empty list, or one
         * holding only NO_METER, falls through to the static subtitle.
         */
        fun getSubtitleStringFromSyncDeviceTypes(context: Context, addEventType: Type, syncDeviceTypes: List<SyncDeviceType>): String? {
            syncDeviceTypes.forEach { syncDeviceType ->
                if (syncDeviceType != SyncDeviceType.NO_METER) {
                    return RedesignHomeCardUtil.getSyncedDevicesStringFromSyncDeviceTypes(context, syncDeviceTypes)
                }
            }
            return getSubtitleText(context, addEventType)
        }

        /**
         * Falls back to the static subtitle when devices is null or the util returns null for the
         * given list.
         */
        fun getSubtitleStringFromSyncDevices(context: Context, addEventType: Type, devices: List<GKSyncDevice>?): String {
            devices?.let {
                RedesignHomeCardUtil.getSyncedDevicesStringFromSyncDevices(context, it)?.let { subtitle ->
                    return subtitle
                }
            }
            return getSubtitleText(context, addEventType)
        }
    }

    enum class Type {
        PUMP_INSULIN, PEN_INSULIN, FOOD, EXERCISE, WEIGHT, MANUAL_INSULIN, BLOOD_PRESSURE
    }

    companion object {
        const val PIE_ROTATION = 140
    }

    override var skin: Skin? = null
    private val statsIllustration: ImageView
    private val averagePerDay: GarvelinTextView
    private val units: GarvelinTextView
    private val titleAddEventType: GarvelinSingleLineTextView
    private val subtitle: GarvelinTextView
    /**
     * Public so code outside the card can reach the empty-state view directly; the other child
     * views stay private.
     */
    val emptyStateView: EmptyHealthDataView
    private val dataHiddenView: View
    private val linStats: RelativeLayout
    private val pieChart: SimplePieChart
    private val llRows: LinearLayout
    private val firstRow: StatsComponentView
    private val secondRow: StatsComponentView
    private val thirdRow: StatsComponentView
    private val llAdditionalViews: LinearLayoutCompat
    /**
     * Both listeners are read only when their click or dismiss action fires, so they may be set
     * before or after a setup call.
     */
    private var onDismissedListener: (() -> Unit)? = null
    private var bloodPressureInfoListener: (() -> Unit)? = null

    /**
     * Inflation must run first: the layout is attached to this view, and the findViewById lookups
     * below only succeed once its children exist.
     */
    init {
        initView(context)
        statsIllustration = findViewById(R.id.statsIllustration)
        averagePerDay = findViewById(R.id.averagePerDay)
        units = findViewById(R.id.units)
        titleAddEventType = findViewById(R.id.titleAddEventType)
        subtitle = findViewById(R.id.subtitle)
        emptyStateView = findViewById(R.id.emptyStateView)
        dataHiddenView = findViewById(R.id.dataHiddenView)
        linStats = findViewById(R.id.linStats)
        pieChart = findViewById(R.id.pieChart)
        llRows = findViewById(R.id.llRows)
        firstRow = findViewById(R.id.firstRow)
        secondRow = findViewById(R.id.secondRow)
        thirdRow = findViewById(R.id.thirdRow)
        llAdditionalViews = findViewById(R.id.llAdditionalViews)
    }

    private fun initView(context: Context) {
        // attachToRoot is true, so the inflated views become direct children of this LinearLayout
        // rather than a detached tree.
        LayoutInflater.from(context).inflate(R.layout.view_add_event_stats_component, this, true)
    }

    /**
     * Restores the stats state after a previous empty or hidden state. It does not touch llRows or
     * the individual rows, whose visibility each setup method manages itself.
     */
    private fun setupBaseStatsVisibility() {
        emptyStateView.visibility = GONE
        dataHiddenView.visibility = GONE
        linStats.visibility = VISIBLE
    }

    /**
     * Call after setting data in the view.
     */
    private fun setupDataHiddenView(
        type: EmptyHealthDataView.Type,
        devices: List<GKSyncDevice>? = null,
        appConfig: AppConfig?
    ) {
        // Runs the full empty-view setup (placeholder, subtitle, dismiss callback, skin), then
        // swaps the two overlays, so linStats and units stay GONE in the hidden state too.
        setupEmptyView(type, devices, appConfig = appConfig)
        emptyStateView.visibility = GONE
        dataHiddenView.visibility = VISIBLE
    }

    /**
     * Call after setting data in the view.
     */
    private fun setupEmptyView(
        type: EmptyHealthDataView.Type,
        devices: List<GKSyncDevice>? = null,
        deviceTypes: List<SyncDeviceType> = emptyList(),
        appConfig: AppConfig?
    ) {
        // Only these four empty-view types have a matching card Type; any other value throws,
        // which prevents insulin from being shown through this path.
        val addEventType = when (type) {
            EmptyHealthDataView.Type.EXERCISE -> AddEventStatsComponent.Type.EXERCISE
            EmptyHealthDataView.Type.WEIGHT -> AddEventStatsComponent.Type.WEIGHT
            EmptyHealthDataView.Type.FOOD -> AddEventStatsComponent.Type.FOOD
            EmptyHealthDataView.Type.BLOOD_PRESSURE -> AddEventStatsComponent.Type.BLOOD_PRESSURE
            else -> throw Exception("Invalid usage")
        }
        // Hides the stats block and the units line, so only the header, the placeholder and the
        // empty-state view remain visible.
        emptyStateView.visibility = VISIBLE
        dataHiddenView.visibility = GONE
        this.linStats.visibility = GONE
        this.units.visibility = GONE

        // setting the dash placeholder
        val placeholder: String = when (type) {
            // Blood pressure gets two dash placeholders joined by the slash format, mirroring its
            // systolic/diastolic headline; the other types get a single dash placeholder.
            EmptyHealthDataView.Type.BLOOD_PRESSURE -> context.getString(
                R.string.string_slash_string,
                context.getString(R.string.dash_dash),
                context.getString(R.string.dash_dash)
            )
            else -> context.getString(R.string.dash_dash)

        }
        averagePerDay.text = placeholder

        // setting subtitle
        val subtitleString = if (addEventType == AddEventStatsComponent.Type.WEIGHT || addEventType == AddEventStatsComponent.Type.BLOOD_PRESSURE) {
            // Weight and blood pressure describe their sources by device type, while exercise and
            // food use the device list. When that list is null, the static subtitle is shown.
            ViewModel.getSubtitleStringFromSyncDeviceTypes(context, addEventType, deviceTypes)
        } else {
            ViewModel.getSubtitleStringFromSyncDevices(context, addEventType, devices)
        }
        subtitle.text = subtitleString

        // set callbacks
        emptyStateView.setOnSecondaryActionListener {
            // The dismissal is stored under the enum constant's name before the listener runs, so
            // the listener can already see the updated preference.
            AppPreferences.addDismissedStatCard(context, type.toString())
            onDismissedListener?.invoke()
        }
        // all() is true for an empty list, so callers that pass no device types, such as exercise
        // and food, count as using no meter.
        val noMeterUsed = deviceTypes.all { it == SyncDeviceType.NO_METER}
        emptyStateView.setEmptyViewType(type, appConfig, noMeterUsed)
        // Re-applies the skin after the empty view was reconfigured; getSkinnableChildren exposes
        // just that view to the skinning pass.
        readAndApplySkin(context)
    }

    override fun getSkinnableChildren(): List<Any> {
        // The empty-state view is the only child handed to the skinning pass.
        return listOf(findViewById<EmptyHealthDataView>(R.id.emptyStateView))
    }

    fun setBloodPressureInfoListener(l: View.OnClickListener, view: AddEventStatsComponent) {
        // Wraps the OnClickListener so it later receives the view passed here, which need not be
        // this card.
        this.bloodPressureInfoListener = { l.onClick(view) }
    }

    fun setOnDismissedListener(l: () -> Unit) {
        this.onDismissedListener = l
    }

    /**
     * Rows and the headline are filled before the state is chosen, so the hidden and empty states
     * overwrite the headline with placeholders while the row contents remain set underneath.
     */
    fun setupBloodPressuresStatsView(bloodPressure: BaseHomeDataSource.BloodPressure, showData: Boolean, appConfig: AppConfig?) {
        val addEventType = Type.BLOOD_PRESSURE
        statsIllustration.setImageDrawable(ViewModel.getIllustration(context, addEventType))
        titleAddEventType.text = ViewModel.getTitleText(context, addEventType)
        subtitle.text = ViewModel.getSubtitleStringFromSyncDeviceTypes(context, addEventType, bloodPressure.sourceDeviceTypes )
        units.text = ViewModel.getUnitsText(context, addEventType)
        units.visibility = VISIBLE

        // Blood pressure ranges:
        val systolicLow = bloodPressure.systolicLow
        val systolicHigh = bloodPressure.systolicHigh
        // Range text rules: both bounds equal gives one number, different bounds go through the
        // range format, and a single bound shows alone. Example: low 118, high 135 gives both
        // numbers, rounded to 0 decimals, in R.string.graph_week_range. Low 120 and high 120 gives
        // just "120", and two nulls give an empty string.
        val systolicRange = if (systolicLow != null && systolicHigh != null) {
            if (systolicLow == systolicHigh) {
                InputUtility.formatAndRoundNumber(systolicLow.toFloat(), 0, true)
            } else {
                context.getString(
                    R.string.graph_week_range,
                    InputUtility.formatAndRoundNumber(systolicLow.toFloat(), 0, true),
                    InputUtility.formatAndRoundNumber(systolicHigh.toFloat(), 0, true)
                )
            }
        }  else if (systolicLow != null) {
            InputUtility.formatAndRoundNumber(systolicLow.toFloat(), 0, true)
        } else if (systolicHigh != null) {
            InputUtility.formatAndRoundNumber(systolicHigh.toFloat(), 0, true)
        } else {
            ""
        }

        val diastolicLow = bloodPressure.diastolicLow
        val diastolicHigh = bloodPressure.diastolicHigh
        // Same range rules as systolic, applied to the diastolic bounds.
        val diastolicRange = if (diastolicLow != null && diastolicHigh != null) {
            if (diastolicLow == diastolicHigh) {
                InputUtility.formatAndRoundNumber(diastolicLow.toFloat(), 0, true)
            } else {
                context.getString(
                    R.string.graph_week_range,
                    InputUtility.formatAndRoundNumber(diastolicLow.toFloat(), 0, true),
                    InputUtility.formatAndRoundNumber(diastolicHigh.toFloat(), 0, true)
                )
            }
        } else if (diastolicLow != null) {
            InputUtility.formatAndRoundNumber(diastolicLow.toFloat(), 0, true)
        } else if (diastolicHigh != null) {
            InputUtility.formatAndRoundNumber(diastolicHigh.toFloat(), 0, true)
        } else {
            ""
        }

        // Averages
        val systolicAverage = bloodPressure.systolicAverage?.toString()
            ?: context.getString(R.string.dash_dash)
        // Averages use plain toString rather than formatAndRoundNumber. A null average becomes the
        // dash placeholder on its side of the slash, so systolic 128 with a null diastolic still
        // renders as one headline.
        val diastolicAverage = bloodPressure.diastolicAverage?.toString()
            ?: context.getString(R.string.dash_dash)
        val averageBPString = context.getString(
            R.string.string_slash_string,
            systolicAverage,
            diastolicAverage
        )
        // Replaces the ViewModel units text, which is the empty string for blood pressure, with
        // the average label in mmHg.
        units.text = context.getString(
            R.string.average_placeholder,
            context.getString(R.string.mmhg)
        )
        averagePerDay.text = averageBPString

        // first row = Systolic
        val systolicRangeLabel = context.getString(R.string.systolic_range)
        firstRow.updateWithTitle(
            title = systolicRangeLabel,
            value = systolicRange,
            units = context.getString(R.string.mmhg)
        )

        // second row = Diastolic
        val diastolicRangeLabel = context.getString(R.string.diastolic_range)
        secondRow.updateWithTitle(
            title = diastolicRangeLabel,
            value = diastolicRange,
            units = context.getString(R.string.mmhg)
        )

        // third row = Readings
        val readingsLabel = context.getString(R.string.readings)
        thirdRow.updateWithTitle(
            title = readingsLabel,
            value = bloodPressure.numberOfReadings.toString(),
            units = null
        )

        // Hidden takes priority over everything. The empty state is used only when there is
        // neither valid nor corrupt data, so corrupt-only data still reaches the stats branch
        // below.
        if (!showData) {
            setupDataHiddenView(EmptyHealthDataView.Type.BLOOD_PRESSURE, appConfig = appConfig)
        } else if (!bloodPressure.containsValidData && !bloodPressure.containsCorruptData) {
            setupEmptyView(EmptyHealthDataView.Type.BLOOD_PRESSURE, deviceTypes = bloodPressure.sourceDeviceTypes, appConfig = appConfig)
        } else {
            setupBaseStatsVisibility()
            llRows.visibility = VISIBLE

            //Blood Pressure Info

            llAdditionalViews.removeAllViews()
            // llAdditionalViews is cleared first, so repeated calls do not stack extra views. The
            // category badge needs both averages and no corrupt data, and the category lookup
            // depends on whether the user is from the USA.
            if (bloodPressure.systolicAverage != null && bloodPressure.diastolicAverage != null && !bloodPressure.containsCorruptData) {
                val diagnoses = BloodPressureUtil.findCategoryMatch(
                    bloodPressure.systolicAverage,
                    bloodPressure.diastolicAverage,
                    AppPreferences.getGKUser(context).isFromUsa()
                )
                BloodPressureInfoView(context).apply {
                    setText(context.getString(diagnoses.categoryNameId))
                    setCircleColor(diagnoses.colorId)
                    setOnInfoClickListener {
                        bloodPressureInfoListener?.invoke()
                    }
                    // addView must come before the margin cast: the container assigns default
                    // layout params on add, and until then layoutParams is null. The badge gets an
                    // 8dp top margin.
                    llAdditionalViews.addView(this)
                    (layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, PixelUtility.dpToPixels(resources, 8), 0, 0)
                }
            }

            //Corrupt data
            if (bloodPressure.containsCorruptData) {
                // The corrupt-data view and the category badge never appear together, because the
                // badge requires no corrupt data. With some valid data the rows stay visible and
                // the corrupt view gets a card_padding top margin. Otherwise the rows are hidden
                // and the title reports the values as incomplete.
                BloodPressureCorruptDataView(context).apply {
                    llAdditionalViews.addView(this)
                    if (bloodPressure.containsValidData) {
                        llRows.visibility = VISIBLE
                        val topMargin = resources.getDimension(R.dimen.card_padding).toInt()
                        val params = (layoutParams as ViewGroup.MarginLayoutParams)
                        params.setMargins(0, topMargin, 0, 0)
                        layoutParams = params
                        this.setTitle(context.getString(R.string.some_incomplete_blood_pressure_values))
                    } else {
                        llRows.visibility = GONE
                        this.setTitle(context.getString(R.string.incomplete_blood_pressure_values))
                    }
                }
            }
        }
    }

    /**
     * A null exercise skips the empty check. Because null != 0f, it also takes the steps branch,
     * where formatAndRoundNumber receives null values.
     */
    fun setupExerciseStatsView(exercise: BaseHomeDataSource.Exercise?, showData: Boolean, appConfig: AppConfig?) {
        val addEventType = Type.EXERCISE
        statsIllustration.setImageDrawable(ViewModel.getIllustration(context, addEventType))
        titleAddEventType.text = ViewModel.getTitleText(context, addEventType)
        subtitle.text = ViewModel.getSubtitleText(context, addEventType)
        units.text = context.getString(R.string.steps_per_day)
        units.visibility = VISIBLE

        if (!showData) {
            setupDataHiddenView(EmptyHealthDataView.Type.EXERCISE, appConfig = appConfig)
        } else if (exercise != null && exercise.isEmpty()) {
            setupEmptyView(EmptyHealthDataView.Type.EXERCISE, appConfig = appConfig)
        } else {
            setupBaseStatsVisibility()
            // The headline cascades from steps to duration to miles, and the leftover metrics fill
            // the rows. Example: steps 0, duration 30, miles 2 shows 30 in minutes per day as the
            // headline, miles in the first row, and hides the second row.
            if (exercise?.steps != 0f) {
                averagePerDay.text = InputUtility.formatAndRoundNumber(exercise?.steps, 1, true)
                units.text = context.getString(R.string.steps_per_day)
                if (exercise?.duration != 0f) {
                    firstRow.visibility = VISIBLE
                    firstRow.updateWithTitle(
                        title = context.getString(R.string.minutes_per_day),
                        value = InputUtility.formatAndRoundNumber(exercise?.duration, 1, true),
                        units = null
                    )
                } else {
                    firstRow.visibility = GONE
                }
                if (exercise?.miles != 0f) {
                    secondRow.visibility = VISIBLE
                    secondRow.updateWithTitle(
                        title = context.getString(R.string.miles_per_day),
                        value = InputUtility.formatAndRoundNumber(exercise?.miles, 1, true),
                        units = null
                    )
                } else {
                    secondRow.visibility = GONE
                }
            } else if (exercise.steps == 0f && exercise.duration != 0f) {
                averagePerDay.text = InputUtility.formatAndRoundNumber(exercise.duration, 1, true)
                units.text = context.getString(R.string.minutes_per_day)
                if (exercise.miles == 0f) {
                    firstRow.visibility = GONE
                } else {
                    firstRow.visibility = VISIBLE
                    firstRow.updateWithTitle(
                        title = context.getString(R.string.miles_per_day),
                        value = InputUtility.formatAndRoundNumber(exercise.miles, 1, true),
                        units = null
                    )
                }
                secondRow.visibility = GONE
            } else {
                // Reached when steps and duration are both zero, so miles becomes the headline and
                // both rows are hidden.
                averagePerDay.text = InputUtility.formatAndRoundNumber(exercise.miles, 1, true)
                units.text = context.getString(R.string.miles_per_day)
                firstRow.visibility = GONE
                secondRow.visibility = GONE
            }
            // Exercise never uses the third row, whatever branch ran above.
            thirdRow.visibility = GONE
        }
    }

    /**
     * Food shows average carbs as the headline, with the units text from the ViewModel. Calories
     * appear in the first row only when they are non-zero, and the other rows are always hidden.
     */
    fun setupFoodStatsView(food: BaseHomeDataSource.Food?, showData: Boolean, appConfig: AppConfig?) {
        val addEventType = Type.FOOD
        statsIllustration.setImageDrawable(ViewModel.getIllustration(context, addEventType))
        titleAddEventType.text = ViewModel.getTitleText(context, addEventType)
        subtitle.text = ViewModel.getSubtitleText(context, addEventType)
        units.text = ViewModel.getUnitsText(context, addEventType)
        units.visibility = VISIBLE

        if (!showData) {
            setupDataHiddenView(EmptyHealthDataView.Type.FOOD, appConfig = appConfig)
        } else if (food != null && food.isEmpty()) {
            setupEmptyView(EmptyHealthDataView.Type.FOOD, appConfig = appConfig)
        } else {
            setupBaseStatsVisibility()
            averagePerDay.text = InputUtility.formatAndRoundNumber(food?.averageCarbs, 1, true)
            if (food?.averageCalories != 0f) {
                firstRow.visibility = VISIBLE
                firstRow.updateWithTitle(
                    title = context.getString(R.string.calories_per_day),
                    value = InputUtility.formatAndRoundNumber(food?.averageCalories, 1, true),
                    units = null
                )
            } else {
                firstRow.visibility = GONE
            }
            secondRow.visibility = GONE
            thirdRow.visibility = GONE
        }
    }

    fun setupWeightStatsView(weight: BaseHomeDataSource.Weight, showData: Boolean, appConfig: AppConfig?) {
        thirdRow.visibility = GONE
        // The user's own weight unit wins. A missing unit, or one that is neither KG nor LBS,
        // makes let return null, so the elvis falls back to the default-unit preference.
        val units = AppPreferences.getGKUser(context).weightUnits?.let {
            when(it) {
                GKUser.WeightUnits.KG -> R.string.kg
                GKUser.WeightUnits.LBS -> R.string.lbs
                else -> null
            }
        } ?: run {
            val defaultUnits = AppPreferences.getDefaultWeightUnit(context)
            val defaultUnitsType = GKUser.WeightUnits.fromSyncValue(defaultUnits)
            // Any default unit that is not KG is shown as pounds.
            when  (defaultUnitsType){
                GKUser.WeightUnits.KG -> R.string.kg
                GKUser.WeightUnits.LBS -> R.string.lbs
                else -> R.string.lbs
            }
        }
        val unitsToUse = context.getString(units)

        val addEventType = Type.WEIGHT
        statsIllustration.setImageDrawable(ViewModel.getIllustration(context, addEventType))
        titleAddEventType.text = ViewModel.getTitleText(context, addEventType)
        subtitle.text = ViewModel.getSubtitleStringFromSyncDeviceTypes(context, addEventType, weight.sourceDeviceTypes)
        // For weight this line holds the latest entry's date from getUnitsText, not a unit; the
        // unit is appended to the headline value instead.
        this.units.text = ViewModel.getUnitsText(context, addEventType)
        this.units.visibility = VISIBLE
        // Headline and rows are written only when a last reading exists; otherwise they keep
        // whatever the previous call left.
        weight.lastReading?.let {
            averagePerDay.text = context.getString(
                R.string.quantity_format_units,
                InputUtility.formatAndRoundNumber(it.toFloat(), 1, true),
                unitsToUse
            )
            val highest = weight.highest
            val lowest = weight.lowest
            // Highest and lowest rows appear only when both exist and differ. Example: 82.4 and
            // 79.1 show two rows in the chosen unit, while two equal values hide both rows.
            if (highest != null && lowest != null) {
                if (highest != lowest) {
                    firstRow.visibility = VISIBLE
                    firstRow.updateWithTitle(
                        title = firstRow.context.getString(R.string.highest),
                        value = InputUtility.formatAndRoundNumber(highest, 1, true),
                        units = unitsToUse
                    )
                    secondRow.visibility = VISIBLE
                    secondRow.updateWithTitle(
                        title = secondRow.context.getString(R.string.lowest),
                        value = InputUtility.formatAndRoundNumber(lowest, 1, true),
                        units = unitsToUse
                    )
                } else {
                    firstRow.visibility = GONE
                    secondRow.visibility = GONE
                }
            } else {
                firstRow.visibility = GONE
                secondRow.visibility = GONE
            }
        }
        // The state is decided after the data is filled in. A non-empty weight shows the stats,
        // while hidden or empty overlays replace the headline with placeholders.
        if (!showData) {
            setupDataHiddenView(EmptyHealthDataView.Type.WEIGHT, appConfig = appConfig)
        } else if (weight.isEmpty()) {
            setupEmptyView(EmptyHealthDataView.Type.WEIGHT, deviceTypes = weight.sourceDeviceTypes, appConfig = appConfig)
        } else {
            setupBaseStatsVisibility()
        }
    }

}
