/*
 * Builds the home screen's stats area: a glucose summary card for blood glucose or CGM, with
 * time-in-range bars and high, low and average tiles, plus insulin, exercise, food, weight and
 * blood pressure cards. Construction inflates the layout, binds the child views and applies the
 * skin. All content then comes from refreshView, which takes a RedesignHomeDataSource out of
 * HomeData, reloads the dismissed cards and the feature-flag map, and decides for each card
 * whether it is filled, shown empty, shown as hidden by a feature, or removed. The nested
 * ViewModel object turns glucose data into display strings and drawables, and the set...Listener
 * methods route host click handlers into child views.
 */
package com.garvelin.logbook.ui.card.primary_data

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.preferences.AppPreferences
import com.garvelin.config.Feature
import com.garvelin.config.FeatureEnum
import com.garvelin.config.FeatureFlag
import com.garvelin.config.HomeStatsCardFeature
import com.garvelin.config.NavigationFeature
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.util.isFromUsa
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinSingleLineTextView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.BaseHomeDataSource
import com.garvelin.logbook.datasource.RedesignHomeDataSource
import com.garvelin.logbook.model.HomeData
import com.garvelin.logbook.ui.TopTrendCardView
import com.garvelin.logbook.ui.card.add_event.AddEventStatsComponent
import com.garvelin.logbook.ui.card.add_event.AllInsulinStatsView
import com.garvelin.logbook.utility.RedesignHomeCardUtil
import com.garvelin.ui.views.EmptyHealthDataView
import com.garvelin.ui.views.PercentageBarChart

class PrimaryDataCardsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Skinnable {

    /**
     * Storage required by Skinnable; nothing in this class reads it.
     */
    override var skin: Skin? = null
    /**
     * Keys of stat cards the user has dismissed; read from preferences at construction and read
     * again at the top of every refreshView, so dismissals saved since the last refresh take
     * effect.
     */
    private var dismissedStats: Set<String>
    /**
     * Assigned only in refreshView; isFeatureEnabled reads it, so calling that before the first
     * refresh throws UninitializedPropertyAccessException.
     */
    private lateinit var featureMap: Map<FeatureEnum, FeatureFlag>

    /**
     * Kotlin runs init blocks and property initializers in source order, so this inflation must
     * stay above the findViewById properties below; if it ran after them, every lookup would run
     * on an empty layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_home_data_cards, this, true)
        dismissedStats = AppPreferences.getDismissedStatCards(context)
    }

    /**
     * Each lookup runs once, right after inflation; attachToRoot true makes the inflated views
     * children of this layout, so findViewById on this view reaches them.
     */
    private val topContainer = findViewById<ConstraintLayout>(R.id.topContainer)
    private val topText = findViewById<GarvelinTextView>(R.id.topText)
    private val timeSpan = findViewById<GarvelinTextView>(R.id.timeSpan)
    private val graphsByDateRangeButton = findViewById<GarvelinButton>(R.id.graphsByDateRangeButton)
    private val statsContainer = findViewById<LinearLayout>(R.id.statsContainer)
    private val illustration = findViewById<ImageView>(R.id.illustration)
    private val titleValue = findViewById<GarvelinTextView>(R.id.titleValue)
    private val inRange = findViewById<GarvelinTextView>(R.id.inRange)
    private val titleGlucoseType = findViewById<GarvelinSingleLineTextView>(R.id.titleGlucoseType)
    private val syncedDevices = findViewById<GarvelinTextView>(R.id.syncedDevices)
    private val percentageBarChart = findViewById<PercentageBarChart>(R.id.percentageBarChart)
    private val linStats = findViewById<LinearLayout>(R.id.linStats)
    private val high = findViewById<StatsComponentView>(R.id.high)
    private val low = findViewById<StatsComponentView>(R.id.low)
    private val average = findViewById<StatsComponentView>(R.id.average)
    private val bViewPreviousWeeks = findViewById<GarvelinButton>(R.id.bViewPreviousWeeks)
    private val tvGraphTitle = findViewById<GarvelinTextView>(R.id.tvGraphTitle)
    internal val emptyStateView = findViewById<EmptyHealthDataView>(R.id.emptyStateView)
    private val dataHiddenView = findViewById<View>(R.id.dataHiddenView)
    private val tvTopTrendTitle = findViewById<GarvelinTextView>(R.id.tvTopTrendTitle)
    private val topTrendCard = findViewById<TopTrendCardView>(R.id.topTrendCard)
    private val fullInsulinStatsComponent = findViewById<AllInsulinStatsView>(R.id.fullInsulinStatsComponent)
    private val exerciseStatsView = findViewById<AddEventStatsComponent>(R.id.exerciseStatsView)
    private val foodStatsView = findViewById<AddEventStatsComponent>(R.id.foodStatsView)
    private val weightStatsView = findViewById<AddEventStatsComponent>(R.id.weightStatsView)
    private val bloodPressuresStatsView = findViewById<AddEventStatsComponent>(R.id.bloodPressuresStatsView)

    /**
     * Runs after all views are bound, so skinning can reach them, including the children listed by
     * getSkinnableChildren.
     */
    init {
        readAndApplySkin(context)
    }

    /**
     * Checks against dismissedStats as last loaded, so results match current preferences only
     * after refreshView has reloaded that set.
     */
    private fun isEmptyCardDismissed(
        homeDataSource: RedesignHomeDataSource,
        emptyHealthDataViewType: EmptyHealthDataView.Type
    ): Boolean {
        val isDismissed = RedesignHomeCardUtil.isEmptyCardDismissed(
            context, homeDataSource, dismissedStats, emptyHealthDataViewType
        )
        return isDismissed
    }

    /**
     * A feature with no entry in featureMap counts as enabled, and only an explicit flag other
     * than ENABLED turns it off; with an empty map, every card is enabled.
     */
    private fun isFeatureEnabled(feature: FeatureEnum): Boolean {
        return featureMap[feature]?.let { return@let it == FeatureFlag.ENABLED }
            ?: true
    }

    /**
     * Shows the glucose card as hidden by a disabled feature by filling the headers through
     * setupEmptyView and then swapping the visibility. The order matters because setupEmptyView
     * shows emptyStateView and hides dataHiddenView, which the two lines after the call reverse.
     */
    private fun setupDisabledView(
        homeDataSource: RedesignHomeDataSource,
        glucoseDeviceList: List<GKSyncDevice>?
    ) {
        // The given list is only used when the glucose info has an empty device list
        val devices =
            if (homeDataSource.glucoseInfo?.sourceDevices?.isEmpty() == true) {
                glucoseDeviceList
            } else {
                // Also taken when glucoseInfo is null, which gives null devices.
                homeDataSource.glucoseInfo?.sourceDevices
            }
        setupEmptyView(homeDataSource, devices)
        emptyStateView.isVisible = false
        dataHiddenView.isVisible = true
    }

    /**
     * Puts the glucose card into its no-data state: chart, stats row, graph title and
     * previous-weeks button hidden, and a dash as the value. isVisible = false sets GONE, which
     * setWeeklyOverviewButtonVisibility relies on to keep the button hidden.
     */
    private fun setupEmptyView(
        homeDataSource: RedesignHomeDataSource,
        glucoseDeviceList: List<GKSyncDevice>?
    ) {
        statsContainer.isVisible = true
        percentageBarChart.isVisible = false
        linStats.visibility = View.GONE
        emptyStateView.isVisible = true
        dataHiddenView.isVisible = false
        bViewPreviousWeeks.isVisible = false
        tvGraphTitle.isVisible = false
        // Headers are filled only when glucoseInfo exists; otherwise they keep the text they last
        // had.
        homeDataSource.glucoseInfo?.let {
            titleGlucoseType.text = ViewModel.getTitleText(context, it)
            inRange.text = ViewModel.getInRangeOrAverageText(context)
            syncedDevices.text = ViewModel.getSyncDevicesString(context, glucoseDeviceList)
            titleValue.text = context.getString(R.string.dash_dash)
        }
        // Requires a non-null glucoseInfo; if it is null, the !! throws a NullPointerException.
        val emptyType = if (homeDataSource.glucoseInfo?.isBg!!) {
            EmptyHealthDataView.Type.GLUCOSE
        } else {
            EmptyHealthDataView.Type.CGM
        }
        emptyStateView.setEmptyViewType(emptyType, homeDataSource.appConfig)
    }

    /**
     * Fills the glucose card with real values. The cast throws ClassCastException for any other
     * data source type; refreshView makes the same cast first.
     */
    private fun setupStatsView(homeData: HomeData) {
        val homeDataSource = homeData.dataSource as RedesignHomeDataSource
        // Visibility is switched before the null checks below, so if glucose, glucoseInfo or the
        // preferences are missing, the card shows with whatever text it held before.
        linStats.visibility = View.VISIBLE
        emptyStateView.isVisible = false
        dataHiddenView.isVisible = false
        statsContainer.isVisible = true
        percentageBarChart.isVisible = true
        bViewPreviousWeeks.isVisible = true
        tvGraphTitle.isVisible = true
        val glucose = homeDataSource.glucose ?: return
        val glucoseInfo = homeDataSource.glucoseInfo ?: return
        val gkPreferences = AppPreferences.getGKPreferences(context) ?: return
        val currentMeterUnits = BloodGlucoseUnits.getUnitFromValue(gkPreferences.meterUnits)
        //Main Glucose Card
        titleGlucoseType.text = ViewModel.getTitleText(context, glucoseInfo)
        // The !! requires the stored meter unit value to map to a BloodGlucoseUnits entry; the
        // same units then format the title, the average, the high and the low.
        titleValue.text = ViewModel.getTitleValue(context, glucose, glucoseInfo, currentMeterUnits!!)
        timeSpan.text = ViewModel.getTimeSpan(context, homeData)
        illustration.setImageDrawable(ViewModel.getIllustration(context, glucoseInfo))
        syncedDevices.text = ViewModel.getSyncDevicesString(context, glucoseInfo.sourceDevices)
        inRange.text = ViewModel.getInRangeOrAverageText(context)
        //Stat Components
        val timeInRangeBreakdown = glucoseInfo.timeInRangeBreakdown
        // The five shares go in from the top band down: very high, high, in range, low, very low.
        percentageBarChart.setPercentageValues(
            timeInRangeBreakdown.veryHigh,
            timeInRangeBreakdown.high,
            timeInRangeBreakdown.inRange,
            timeInRangeBreakdown.low,
            timeInRangeBreakdown.veryLow
        )
        // For CGM the average tile is hidden but still filled.
        average.isVisible = glucoseInfo.isBg
        average.updateWithTitle(
            ViewModel.getAverageTitle(context, glucoseInfo),
            ViewModel.getAverageValue(context, glucose, glucoseInfo, currentMeterUnits),
            ViewModel.getAverageUnits(context, glucoseInfo, currentMeterUnits)
        )
        high.updateWithTitle(
            ViewModel.getHighTitle(context),
            ViewModel.formatStatsComponentValue(context, glucoseInfo.high, currentMeterUnits),
            ViewModel.formatStatsComponentUnits(context, currentMeterUnits)
        )
        low.updateWithTitle(
            ViewModel.getLowTitle(context),
            ViewModel.formatStatsComponentValue(context, glucoseInfo.low, currentMeterUnits),
            ViewModel.formatStatsComponentUnits(context, currentMeterUnits)
        )
    }

    /**
     * Stateless formatting helpers. Each takes a Context for resources and returns display text or
     * a drawable, so they work without a view instance.
     */
    object ViewModel {

        fun formatStatsComponentUnits(context: Context, bloodGlucoseUnits: BloodGlucoseUnits): String {
            return bloodGlucoseUnits.let { ReadingDisplayUtil.unitsDisplayString(context, it) }
        }

        /**
         * The true flag passed on is the same one getTitleValue uses, so the tiles and the title
         * format values alike.
         */
        fun formatStatsComponentValue(
            context: Context, value: Int, bloodGlucoseUnits: BloodGlucoseUnits
        ): String {
            return ReadingDisplayUtil.displayString(context, value, bloodGlucoseUnits, true)
        }

        /**
         * For blood glucose the tile shows readings per day, so the title fills the average
         * placeholder with the readings-per-day label; CGM keeps the plain average title.
         */
        fun getAverageTitle(context: Context, glucoseInfo: RedesignHomeDataSource.GlucoseInfo): String {
            return if (glucoseInfo.isBg) {
                context.getString(
                    R.string.average_placeholder, context.getString(R.string.readings_per_day)
                )
            } else {
                context.getString(R.string.average)
            }
        }

        /**
         * A blood-glucose average here is a count of readings, not a glucose value, so its units
         * label is the empty string resource.
         */
        fun getAverageUnits(
            context: Context,
            glucoseInfo: RedesignHomeDataSource.GlucoseInfo,
            bloodGlucoseUnits: BloodGlucoseUnits
        ): String {
            return if (glucoseInfo.isBg) {
                context.getString(R.string.empty)
            } else {
                formatStatsComponentUnits(context, bloodGlucoseUnits)
            }
        }

        fun getAverageValue(
            context: Context,
            glucose: BaseHomeDataSource.Glucose,
            glucoseInfo: RedesignHomeDataSource.GlucoseInfo,
            bloodGlucoseUnits: BloodGlucoseUnits
        ): String {
            // For blood glucose this divides entries by the day span as a float: 45 entries over
            // 14 days gives about 3.21 before one-decimal formatting. A zero day span gives
            // Infinity from float division, or NaN when entries are also zero. CGM shows the
            // glucose average instead, truncated toward zero by toInt, so 123.8 becomes 123.
            return if (glucoseInfo.isBg) {
                InputUtility.formatNumberOneDecimalsOptional(
                    glucoseInfo.entriesCount / glucoseInfo.timeRange.daySpan.toFloat()
                )
            } else {
                formatStatsComponentValue(context, glucose.average.toInt(), bloodGlucoseUnits)
            }
        }

        fun getGraphTitle(context: Context, glucoseInfo: RedesignHomeDataSource.GlucoseInfo): String {
            // refreshView applies this after choosing the card state, so the heading follows the
            // data type even when the card body is hidden.
            return context.getString(if (glucoseInfo.isBg) R.string.readings_in_range else R.string.time_in_range)
        }

        fun getHighTitle(context: Context): String = context.getString(R.string.highest)

        fun getIllustration(
            context: Context, glucoseInfo: RedesignHomeDataSource.GlucoseInfo
        ): Drawable? {
            val imageResId = if (glucoseInfo.isBg) {
                R.drawable.ic_bg_stats_illustration
            } else {
                R.drawable.cgm_stats_illustration
            }
            return ContextCompat.getDrawable(context, imageResId)
        }

        /**
         * Fills the average placeholder with PercentageBarChart's units label; the empty card and
         * the filled card use the same text.
         */
        fun getInRangeOrAverageText(context: Context): String {
            return context.getString(
                R.string.average_placeholder, PercentageBarChart.ViewModel.getUnitsString(context)
            )
        }

        fun getLowTitle(context: Context): String = context.getString(R.string.lowest)

        fun getPercentageValue(context: Context, value: Int): String {
            return context.getString(R.string.value_int_percent, value.toString())
        }

        /**
         * A null list is passed through unchanged; the utility builds the text, and the result may
         * be null.
         */
        fun getSyncDevicesString(context: Context, glucoseDeviceList: List<GKSyncDevice>?): String? {
            return RedesignHomeCardUtil.getSyncedDevicesStringFromSyncDevices(
                context, glucoseDeviceList
            )
        }

        /**
         * The dates come from statsBundle's time range, not from glucoseInfo, so the span label
         * does not depend on which card state is chosen.
         */
        fun getTimeSpan(context: Context, homeData: HomeData): String {
            return context.getString(
                R.string.last_two_weeks,
                LocalizedDateUtil.localizedDateRangeText(
                    homeData.statsBundle.timeRange.startDate,
                    homeData.statsBundle.timeRange.endDate,
                    context
                )
            )
        }

        fun getTitleText(
            context: Context,
            glucoseInfo: RedesignHomeDataSource.GlucoseInfo
        ): String {
            return context.getString(
                if (glucoseInfo.isBg) {
                    R.string.bld_glucose
                } else {
                    R.string.cgm_caps
                }
            )
        }

        fun getTitleValue(
            context: Context,
            glucose: BaseHomeDataSource.Glucose,
            glucoseInfo: RedesignHomeDataSource.GlucoseInfo,
            bloodGlucoseUnits: BloodGlucoseUnits
        ): String {
            // Both branches render the truncated average the same way, through displayString with
            // the true flag, either directly or via formatStatsComponentValue; toString then
            // returns the String unchanged.
            val value = if (glucoseInfo.isBg) {
                ReadingDisplayUtil.displayString(context, glucose.average.toInt(), bloodGlucoseUnits, true)
            } else {
                ViewModel.formatStatsComponentValue(context, glucose.average.toInt(), bloodGlucoseUnits)
            }
            return value.toString()
        }
    }

    /**
     * Looks the children up again on each call; listOfNotNull drops any id the inflated hierarchy
     * lacks, so the list holds only the views actually found.
     */
    override fun getSkinnableChildren(): List<Any> {
            return listOfNotNull(
                findViewById<View>(R.id.fullInsulinStatsComponent),
                findViewById<View>(R.id.exerciseStatsView),
                findViewById<View>(R.id.foodStatsView),
                findViewById<View>(R.id.weightStatsView),
                findViewById<View>(R.id.bViewPreviousWeeks),
                findViewById<View>(R.id.buttonViewAll),
                findViewById<View>(R.id.buttonSyncDevice)
            )
        }


    /**
     * Main entry point, called with each new HomeData. It has to run before anything reads
     * featureMap, and most cards get their visibility set explicitly on each path, so they follow
     * the newest data rather than the previous call.
     */
    fun refreshView(homeData: HomeData) {
        dismissedStats = AppPreferences.getDismissedStatCards(context)
        // Throws ClassCastException unless the data source is a RedesignHomeDataSource.
        val homeDataSource = homeData.dataSource as RedesignHomeDataSource
        featureMap = homeDataSource.homeAppConfigFeatureMap
        // A missing charts and graphs entry counts as enabled; a missing app config does not
        val navGraphsEnabled =
            homeDataSource.appConfig?.let { config ->
                config.featuresForPath(*config.getPathForClass(Feature.Navigation::class.java).toTypedArray())
                    .firstOrNull { it.first == NavigationFeature.CHARTS_AND_GRAPHS.stringValue() }
                    ?.second ?: FeatureFlag.ENABLED
            } == FeatureFlag.ENABLED
        // Null when there is no app config; false when the config lists no recognised stat-card
        // feature or none of them is ENABLED. Names that HomeStatsCardFeature.fromString does not
        // recognise are dropped before the check.
        val displayAnyStatCard =
            homeDataSource.appConfig?.let { config ->
                config.featuresForPath(*config.getPathForClass(Feature.HomeStatsCard::class.java).toTypedArray())
                    .mapNotNull { (name, flag) ->
                        HomeStatsCardFeature.fromString(name)?.let { Feature.HomeStatsCard(it, flag) }
                    }
            }?.any { it.flag == FeatureFlag.ENABLED }
        // The date-range header follows the charts flag here, but the no-data check below can hide
        // it again.
        topContainer.isVisible = navGraphsEnabled
        // Outside the USA both top-trend views are hidden; for US users only the card is
        // refreshed, and its visibility is not set here.
        if (!AppPreferences.getGKUser(context).isFromUsa()) {
            tvTopTrendTitle.isVisible = false
            topTrendCard.isVisible = false
        } else {
            topTrendCard.refresh()
        }
        // Removes every card only when charts are off and the config explicitly enables no stat
        // card. With no app config, navGraphsEnabled is false and displayAnyStatCard is null,
        // which does not equal false, so that case falls through with the header hidden.
        if (!navGraphsEnabled && displayAnyStatCard == false) {
            statsContainer.isVisible = false
            emptyStateView.isVisible = false
            dataHiddenView.isVisible = false
            fullInsulinStatsComponent.isVisible = false
            exerciseStatsView.isVisible = false
            foodStatsView.isVisible = false
            weightStatsView.isVisible = false
            bloodPressuresStatsView.isVisible = false
            return
        }
        // With no reading, add-event or food data and no cloud account, the header is hidden even
        // when charts are enabled.
        if (!homeDataSource.hasReadingData && !homeDataSource.hasAddEventData && !homeDataSource.hasFoodData && !homeDataSource.hasCloudAccount) {
            topContainer.isVisible = false
        }
        if (homeDataSource.hasReadingData) {
            // A null glucoseInfo counts as CGM here, while setupEmptyView needs glucoseInfo to be
            // present.
            val emptyType = if (homeDataSource.glucoseInfo?.isBg == true) {
                EmptyHealthDataView.Type.GLUCOSE
            } else {
                EmptyHealthDataView.Type.CGM
            }
            val addEventFeature = if (emptyType == EmptyHealthDataView.Type.GLUCOSE) {
                HomeStatsCardFeature.BG_GLUCOSE
            } else {
                HomeStatsCardFeature.CGM_GLUCOSE
            }

            when {
                // Branch order sets the priority: a disabled feature wins over data; next, present
                // data that is not dismissed shows stats; next, a dismissed card or one the util
                // reports as not visible is removed; any other case shows the empty card. For
                // example, data that is present but dismissed fails the second branch and matches
                // the third.
                !isFeatureEnabled(addEventFeature) -> {
                    setupDisabledView(
                        homeDataSource, homeDataSource.syncedGlucoseDevices
                    )
                }

                homeDataSource.isBgDataPresent && !isEmptyCardDismissed(
                    homeDataSource, emptyType
                ) -> setupStatsView(homeData)

                // Only the graph title stays visible here, while the card body and both alternate
                // views are hidden.
                isEmptyCardDismissed(homeDataSource, emptyType) || !RedesignHomeCardUtil.isEmptyCardVisible(
                    homeDataSource, emptyType
                ) -> {
                    statsContainer.isVisible = false
                    emptyStateView.isVisible = false
                    dataHiddenView.isVisible = false
                    tvGraphTitle.isVisible = true
                }

                else -> setupEmptyView(
                    homeDataSource, homeDataSource.syncedGlucoseDevices
                )
            }
            // Runs after whichever branch was taken, so when glucoseInfo exists the title matches
            // its data type even for a hidden or disabled card.
            homeDataSource.glucoseInfo?.let {
                tvGraphTitle.text = ViewModel.getGraphTitle(context, it)
            }
        } else {
            // With no reading data, the glucose card and both alternate views are removed, and the
            // graph title is left as it was.
            statsContainer.isVisible = false
            emptyStateView.isVisible = false
            dataHiddenView.isVisible = false
        }

        // Insulin, exercise, food and weight cards share one gate, either add-event or food data;
        // blood pressure is decided separately below.
        if (!homeDataSource.hasAddEventData && !homeDataSource.hasFoodData) {
            fullInsulinStatsComponent.isVisible = false
            exerciseStatsView.isVisible = false
            foodStatsView.isVisible = false
            weightStatsView.isVisible = false
        } else {
            // Dismissing hides the card at once. This branch sets the insulin card visible again
            // on every refresh that reaches it.
            fullInsulinStatsComponent.setOnDismissedListener {
                fullInsulinStatsComponent.isVisible = false
            }
            fullInsulinStatsComponent.isVisible = true
            fullInsulinStatsComponent.setData(homeDataSource)

            // Each sub-card needs its own data flag and must not be in the dismissed set. Its
            // feature flag does not hide it; the flag goes into the setup call together with the
            // app config.
            if (homeDataSource.hasExerciseData && !isEmptyCardDismissed(
                    homeDataSource, EmptyHealthDataView.Type.EXERCISE
                )
            ) {
                exerciseStatsView.isVisible = true
                exerciseStatsView.setOnDismissedListener {
                    exerciseStatsView.isVisible = false
                }
                exerciseStatsView.setupExerciseStatsView(
                    homeDataSource.exercise,
                    isFeatureEnabled(HomeStatsCardFeature.EXERCISE),
                    homeDataSource.appConfig
                )
            } else {
                exerciseStatsView.isVisible = false
            }
            if (homeDataSource.hasFoodData && !isEmptyCardDismissed(
                    homeDataSource, EmptyHealthDataView.Type.FOOD
                )
            ) {
                foodStatsView.isVisible = true
                foodStatsView.setOnDismissedListener {
                    foodStatsView.isVisible = false
                }
                foodStatsView.setupFoodStatsView(
                    homeDataSource.food,
                    isFeatureEnabled(HomeStatsCardFeature.FOOD),
                    homeDataSource.appConfig
                )
            } else {
                foodStatsView.isVisible = false
            }
            if (homeDataSource.hasWeightData && !isEmptyCardDismissed(
                    homeDataSource, EmptyHealthDataView.Type.WEIGHT
                )
            ) {
                weightStatsView.isVisible = true
                weightStatsView.setOnDismissedListener {
                    weightStatsView.isVisible = false
                }
                // The card is made visible before this null check, so with hasWeightData true but
                // no weight bundle it shows without being set up.
                homeDataSource.weight?.let { weightBundle ->
                    weightStatsView.setupWeightStatsView(
                        weightBundle,
                        isFeatureEnabled(HomeStatsCardFeature.WEIGHT),
                        homeDataSource.appConfig
                    )
                }
            } else {
                weightStatsView.isVisible = false
            }
        }


        // Blood pressure can come from add-event entries or from biometric data, so its card sits
        // outside the block above; it also needs blood pressure data and must not be dismissed.
        if ((homeDataSource.hasAddEventData || homeDataSource.hasValidicBiometricData) && homeDataSource.hasBloodPressureData && !isEmptyCardDismissed(
                homeDataSource, EmptyHealthDataView.Type.BLOOD_PRESSURE
            )
        ) {
            bloodPressuresStatsView.isVisible = true
            bloodPressuresStatsView.setOnDismissedListener {
                bloodPressuresStatsView.isVisible = false
            }
            homeDataSource.bloodPressure?.let { bloodPressureBundle ->
                bloodPressuresStatsView.setupBloodPressuresStatsView(
                    bloodPressureBundle,
                    isFeatureEnabled(HomeStatsCardFeature.BLOOD_PRESSURE),
                    homeDataSource.appConfig
                )
            }
        } else {
            bloodPressuresStatsView.isVisible = false
        }
        // Runs on every path that does not return early, updating the date label and the bar
        // chart's range values even when the glucose card is hidden.
        timeSpan.text = ViewModel.getTimeSpan(context, homeData)
        percentageBarChart.setUpRangeValues()
    }

    fun setBloodPressureInfoListener(listener: OnClickListener) {
        // Passes the card itself along with the listener.
        bloodPressuresStatsView.setBloodPressureInfoListener(listener, bloodPressuresStatsView)
    }

    /**
     * These empty-state setters attach to the primary action of each card's own empty-state view,
     * whether or not that card is currently shown.
     */
    fun setEmptyStateAddExerciseListener(listener: OnClickListener) {
        exerciseStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }

    fun setEmptyStateAddFoodListener(listener: OnClickListener) {
        foodStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }

    fun setEmptyStateAddInsulinListener(listener: OnClickListener) {
        fullInsulinStatsComponent.setAddInsulinClickListener(listener)
    }

    fun setEmptyStateAddWeightListener(listener: OnClickListener) {
        weightStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }

    fun setEmptyStateBloodPressureListener(listener: OnClickListener) {
        bloodPressuresStatsView.emptyStateView.setOnPrimaryActionListener(listener)
    }

    fun setEmptyStateSyncDevicesListener(listener: OnClickListener) {
        // The wrapper makes the secondary action report emptyStateView as the clicked view; the
        // insulin card's primary button gets the same listener as it is.
        emptyStateView.setOnSecondaryActionListener {
            listener.onClick(emptyStateView)
        }
        fullInsulinStatsComponent.setOnPrimaryButtonClickListener(listener)
    }

    fun setGraphsByDateRangeListener(listener: OnClickListener?) {
        // Accepts null, which removes the current click handler.
        graphsByDateRangeButton.setOnClickListener(listener)
    }

    fun setViewPreviousWeeksListener(listener: OnClickListener) {
        // One listener serves both the empty state's primary action and the previous-weeks button.
        emptyStateView.setOnPrimaryActionListener(listener)
        bViewPreviousWeeks.setOnClickListener(listener)
    }

    fun setWeeklyOverviewButtonVisibility(visibility: Int) {
        emptyStateView.setWeeklyOverviewButtonVisibility(visibility)
        // The empty state always takes the new visibility, but the button changes only while it is
        // not GONE. setupEmptyView hides it as GONE, so on an empty card, passing VISIBLE here
        // leaves it hidden, while INVISIBLE set here can be undone by a later call.
        if (bViewPreviousWeeks.visibility != View.GONE) {
            bViewPreviousWeeks.visibility = visibility
        }
    }
}
