/*
 * Holds the state behind a home screen and rebuilds it in refresh. The base refresh runs first;
 * then the database is asked which kinds of data exist, cloud and consent status are read, and one
 * glucose summary is chosen from the stats bundle. When a stats block reports no source devices,
 * the matching devices are loaded from the database. The app config and goals load last, so
 * homeAppConfigFeatureMap and isEmpty reflect the latest refresh. The synced device lists are only
 * assigned, never cleared, so a list from an earlier refresh stays when its condition fails later.
 */
package com.garvelin.logbook.datasource

import android.content.Context

import app.preferences.AppPreferences

import com.garvelin.config.AddEventFeature
import com.garvelin.config.AppConfig
import com.garvelin.config.Feature
import com.garvelin.config.FeatureEnum
import com.garvelin.config.FeatureFlag
import com.garvelin.config.HomeStatsCardFeature
import com.garvelin.config.NavigationFeature
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.TimeRange
import com.garvelin.library.utilities.hasCloudConnected
import com.garvelin.stats.EgvStatsComputer.EgvStats
import com.garvelin.stats.ReadingStatsComputer.ReadingStats
import com.garvelin.stats.StatsBundle
import com.garvelin.ui.datasource.GoalsDataSource
import com.garvelin.util.GKConfig

class RedesignHomeDataSource : BaseHomeDataSource() {
    /**
     * Null until refresh runs, or when the bundle carries neither CGM stats nor meter-reading
     * stats.
     */
    var glucoseInfo: GlucoseInfo? = null
        private set
    val goals = GoalsDataSource()

    var appConfig: AppConfig? = null

    var showHediaContentCard = false

    var hasReadingData = false

    var hasAddEventData = false

    var hasPumpInsulinData = false

    var hasInsulinData = false

    var hasPenInsulinData = false

    var hasManualInsulinData = false

    var hasFoodData = false

    var hasWeightData = false

    var hasExerciseData = false

    var hasBloodPressureData = false

    // Whether any Validic biometric data exists in the database.
    var hasValidicBiometricData = false

    var hasBgData = false

    var hasCgmData = false

    var isPumpInsulinStatsEmpty = false

    var isPenInsulinStatsEmpty = false

    var isManualInsulinStatsEmpty = false

    var isFoodStatsEmpty = false

    var isExerciseStatsEmpty = false

    var isWeightStatsEmpty = false

    var isBloodPressureStatsEmpty = false

    var hasCloudAccount = false

    var syncedGlucoseDevices: List<GKSyncDevice>? = null

    var syncedPumpDevices: List<GKSyncDevice>? = null

    var syncedInsulinPenDevices: List<GKSyncDevice>? = null

    var syncedManualFromPenDevices: List<GKSyncDevice>? = null

    /**
     * Rebuilt on every read and empty while appConfig is null. The three groups are merged in
     * order: add-event, stats card, then navigation. If two groups yield the same FeatureEnum, the
     * later putAll wins; within one group, associate keeps the last duplicate.
     */
    val homeAppConfigFeatureMap: Map<FeatureEnum, FeatureFlag>
        get() {
            val result = HashMap<FeatureEnum, FeatureFlag>()

            appConfig?.let {
                // Config entries whose name is not a known feature are skipped
                val addEventFeatures = it.featuresForPath(
                    *it.getPathForClass(Feature.AddEvent::class.java).toTypedArray()
                ).mapNotNull { (name, flag) ->
                    AddEventFeature.fromString(name)?.let { feature -> Feature.AddEvent(feature, flag) }
                }.associate { feature -> feature.featureEnum to feature.flag }
                result.putAll(addEventFeatures)
                val homeStatsCardFeatures = it.featuresForPath(
                    *it.getPathForClass(Feature.HomeStatsCard::class.java).toTypedArray()
                ).mapNotNull { (name, flag) ->
                    HomeStatsCardFeature.fromString(name)?.let { feature -> Feature.HomeStatsCard(feature, flag) }
                }.associate { feature -> feature.featureEnum to feature.flag }
                result.putAll(homeStatsCardFeatures)
                val navigationFeatures = it.featuresForPath(
                    *it.getPathForClass(Feature.Navigation::class.java).toTypedArray()
                ).mapNotNull { (name, flag) ->
                    NavigationFeature.fromString(name)?.let { feature -> Feature.Navigation(feature, flag) }
                }.associate { feature -> feature.featureEnum to feature.flag }
                result.putAll(navigationFeatures)
            }
            return result
        }

    /**
     * Empty only when the base class reports no BG data and goals hold nothing.
     */
    override val isEmpty: Boolean
        get() = !isBgDataPresent && goals.data.isEmpty()

    fun refresh(
        context: Context,
        statsBundle: StatsBundle,
        databaseHelper: GarvelinDatabaseHelper
    ) {
        // The base refresh runs before the insulin, food, exercise, weight and blood pressure
        // fields are read below.
        super.refresh(statsBundle, GKConfig.isCro(context))

        hasReadingData = databaseHelper.hasReadingData()
        hasAddEventData = databaseHelper.hasAddEventData()
        hasPumpInsulinData = databaseHelper.hasPumpInsulinData()
        hasInsulinData = databaseHelper.hasInsulinData()
        hasPenInsulinData = databaseHelper.hasPenInsulinData()
        hasManualInsulinData = databaseHelper.hasManualInsulinData()
        hasFoodData = databaseHelper.hasFoodData()
        hasExerciseData = databaseHelper.hasExerciseData()
        hasWeightData = databaseHelper.hasWeightData()
        hasBloodPressureData = databaseHelper.hasBloodPressureData()
        hasValidicBiometricData = databaseHelper.hasValidicBiometricData()
        hasBgData = databaseHelper.hasBgData()
        hasCgmData = databaseHelper.hasCgmData()
        val currentUser = AppPreferences.getGKUser(context)
        // Without a stored user the cloud check is skipped and the result is false.
        hasCloudAccount = currentUser != null && currentUser.hasCloudConnected(context)
        // The card shows only when a seat is available and the HEDIA agreement is declined or
        // still pending.
        showHediaContentCard = CloudConnectionUtil.isHediaSeatAvailable(context)
                && ConsentsManager.hasDisagreedOrPending(GKConsent.AgreementType.HEDIA)

        val timeRange = statsBundle.timeRange
        val readingStats = statsBundle.readingStats

        // CGM stats take precedence over meter readings
        val egvStats = statsBundle.egvStats
        // Example: with both egvStats and readingStats present, the CGM stats are used; with only
        // readingStats, the info is built from them and isBg is true.
        glucoseInfo = if (egvStats != null) {
            GlucoseInfo(timeRange, egvStats)
        } else if (readingStats != null) {
            GlucoseInfo(timeRange, readingStats)
        } else null
        // These four fields use !!, so a null there throws. Exercise and weight count as not empty
        // when they are null.
        isPumpInsulinStatsEmpty = insulin!!.isEmpty()
        isPenInsulinStatsEmpty = penInsulin!!.isEmpty()
        isManualInsulinStatsEmpty = manualInsulin!!.isEmpty()
        isFoodStatsEmpty = food!!.isEmpty()
        isExerciseStatsEmpty = exercise != null && exercise!!.isEmpty()
        isWeightStatsEmpty = weight != null && weight!!.isEmpty()
        // Blood pressure counts as empty only when it holds neither valid nor corrupt data, so a
        // corrupt-only set is not empty.
        isBloodPressureStatsEmpty =
            bloodPressure != null && !bloodPressure!!.containsValidData && !bloodPressure!!.containsCorruptData
        // Devices are loaded only when the chosen glucose stats name no source devices.
        if (hasReadingData &&
            glucoseInfo != null &&
            (glucoseInfo!!.sourceDevices?.isEmpty() ?: false)
        ) {
            // BG data may come from meters or pumps, so both tables are joined; CGM data looks
            // only at CGM devices.
            syncedGlucoseDevices = if (glucoseInfo!!.isBg) {
                databaseHelper.getMeterDao().queryBuilder().query() + databaseHelper
                    .getPumpDao().queryBuilder().query()
            } else {
                databaseHelper.getCgmDao().queryBuilder().query()
            }
        }
        // Comparing with true treats a null insulin block or device list as no match, so the query
        // is skipped.
        if (hasPumpInsulinData && insulin?.sourceDevices?.isEmpty() == true) {
            syncedPumpDevices = databaseHelper.getPumpDao().queryBuilder().query()
        }
        if (hasPenInsulinData && penInsulin?.sourceDevices?.isEmpty() == true) {
            syncedInsulinPenDevices = databaseHelper.getPenDao().queryBuilder().query()
        }
        if (hasManualInsulinData && manualInsulin?.sourceDevices?.isEmpty() == true) {
            // Manual insulin devices are read from the pen table, the same query as for pen
            // insulin.
            syncedManualFromPenDevices = databaseHelper.getPenDao().queryBuilder().query()
        }
        // Read after the stats so the feature map uses the config loaded by this refresh.
        appConfig = AppPreferences.getAppConfig(context)
        goals.refresh(context, databaseHelper)
    }

    /**
     * An immutable summary of one glucose stats object. sourceType keeps the runtime class, which
     * is how BG data is told apart from CGM data.
     */
    data class GlucoseInfo(
        val timeRange: TimeRange,
        val sourceType: Class<out EgvStats>,
        val sourceDevices: List<GKSyncDevice>,
        val entriesCount: Int,
        val low: Int,
        val high: Int,
        val timeInRangeBreakdown: TimeInRangeBreakdown,
    ) {
        /**
         * Compares exact classes, so a subclass of ReadingStats would not count as BG.
         */
        val isBg: Boolean
            get() = sourceType == ReadingStats::class.java

        constructor(timeRange: TimeRange, stats: EgvStats) : this(
            timeRange,
            stats::class.java,
            stats.sourceDevices,
            stats.count,
            stats.min,
            stats.max,
            TimeInRangeBreakdown(stats)
        )
    }

    /**
     * The number of values in each band, from very high down to very low, copied from the stats.
     */
    data class TimeInRangeBreakdown(
        val veryHigh: Int,
        val high: Int,
        val inRange: Int,
        val low: Int,
        val veryLow: Int
    ) {
        constructor(stats: EgvStats) : this(
            stats.veryHigh,
            stats.high,
            stats.inRange,
            stats.low,
            stats.veryLow
        )
    }
}
