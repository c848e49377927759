/*
 * Builds the statistics bundles for the logbook's summary and graph screens from locally stored
 * and server-computed health data. getAllData and getDataSourceForGraph first normalize the
 * requested range to GMT day bounds. They then call one private loader per category: insulin,
 * food, exercise, weight, blood pressure and glucose. Each loader gathers entries from
 * DataSourceHelper or the database and hands them to a matching stats computer. Glucose spans over
 * 90 days use server-aggregated stats; shorter ones use local readings or EGVs, with EGVs fetched
 * through OnDemandFetchManager. Three object-level caches keyed by Timespan keep EGV, insulin and
 * carb lists between calls until invalidateCaches clears them, and two loaders share the insulin
 * cache, so whichever fills a span first decides what it holds.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import android.util.SparseArray
import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKCarbEntry
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.data.gkmodels.GKExerciseEntry
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKWeightEntry
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressureEntry
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.library.datasource.DailyBgStats
import com.garvelin.library.datasource.OnDemandFetchManager
import com.garvelin.library.utilities.TimeRange
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.stats.AverageInsulinStatsComputer
import com.garvelin.stats.BloodPressureStatsComputer
import com.garvelin.stats.EgvStatsComputer
import com.garvelin.stats.ExerciseStatsComputer
import com.garvelin.stats.FoodStatsComputer
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.stats.InsulinStatsComputer
import com.garvelin.stats.PenOrManualInsulinStatsComputer
import com.garvelin.stats.ReadingStatsComputer
import com.garvelin.stats.ServerStatsComputer
import com.garvelin.stats.StatsBundle
import com.garvelin.stats.StatsComputer
import com.garvelin.stats.StatsComputerWithData
import com.garvelin.stats.TotalInsulinStatsComputer
import com.garvelin.stats.TotalsStatsComputer
import com.garvelin.stats.WeightStatsComputer
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.MockUtil
import com.garvelin.util.exception.NetworkUnavailableException
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.Comparator
import java.util.Date

/**
 * Its caches live in the object, so every caller in the process sees the same entries until
 * invalidateCaches clears them.
 */
object StatsDataSource {
    /**
     * A HashMap from Timespan to entry list that also indexes its keys by day count in a
     * SparseArray, keeping at most one indexed span per length. Because SparseArray keeps its keys
     * ascending, removeAt can drop an entry by its position in that length order, with index 0
     * being the shortest span.
     */
    private class DataCache<T> : HashMap<StatsDataSource.Timespan, List<T>>() {
        @Transient
        private val mSpanCache: SparseArray<StatsDataSource.Timespan> = SparseArray<StatsDataSource.Timespan>()

        /**
         * The index is cleared together with the map so no slot keeps pointing at a span that is
         * gone.
         */
        override fun clear() {
            mSpanCache.clear()
            super.clear()
        }

        /**
         * When the span already indexed under this day count has the same start, it is removed
         * first, so two keys with the same start and length don't both stay. If the start differs,
         * the older span stays in the map but loses its slot, because the SparseArray put
         * overwrites it. For example, putting Jan 1–Jan 7 and then Jan 8–Jan 14 leaves both in the
         * map but only the second in the index.
         */
        override fun put(key: StatsDataSource.Timespan, value: List<T>): List<T>? {
            val differenceInDays: Int = DateUtil.getDifferenceInDays(key.start, key.end)
            val oldTimespan: StatsDataSource.Timespan? = mSpanCache.get(differenceInDays)
            if (oldTimespan != null && oldTimespan.start == key.start) {
                remove(oldTimespan)
            }
            mSpanCache.put(differenceInDays, key)
            return super.put(key, value)
        }

        /**
         * Removes the span at the given position of the day-count index; with indexed counts 0, 6
         * and 29, removeAt(1) drops the 6-day span. If the position is out of range, or that span
         * was no longer in the map, it removes the first map key that no slot holds instead. It
         * does nothing when every key is indexed.
         */
        internal fun removeAt(index: Int) {
            if (index < mSpanCache.size()) {
                val span = mSpanCache.valueAt(index)
                mSpanCache.removeAt(index)
                if (remove(span) != null) return
            }
            // Each key is checked against every index slot, so the cost grows with the number of
            // keys times the index size.
            val unindexed = keys.firstOrNull { key -> (0 until mSpanCache.size()).none { mSpanCache.valueAt(it) == key } }
            if (unindexed != null) remove(unindexed)
        }
    }

    /**
     * Cache key compared by exact start and end Date values, so two spans a millisecond apart are
     * different keys.
     */
    private class Timespan(internal val start: Date, internal val end: Date) {
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            return if (other is StatsDataSource.Timespan) {
                val timespan: StatsDataSource.Timespan = other
                if ((
                    start != timespan.start ||
                    end != timespan.end
                    )
                ) {
                    return false
                }
                true
            } else false
        }

        /**
         * The sum of the two Date hashes agrees with equals, since equal spans have equal starts
         * and ends.
         */
        override fun hashCode(): Int {
            return start.hashCode() + end.hashCode()
        }
    }

    /**
     * EGV lists by span, filled only by getLocalBgStats and cleared only when invalidateCaches
     * runs with true.
     */
    private val sEgvCache: StatsDataSource.DataCache<GKEgv> = StatsDataSource.DataCache()
    /**
     * Insulin lists by span, filled by getAllInsulinObjects with every insulin kind and by
     * getFilteredPenOrManualInsulinData with GKInsulin only, under the same key.
     */
    private val sInsulinCache: StatsDataSource.DataCache<GKInsulinEntry> = StatsDataSource.DataCache()
    /**
     * Carb lists by span, filled by getFoodData.
     */
    private val sCarbCache: StatsDataSource.DataCache<GKCarbEntry> = StatsDataSource.DataCache()
    /**
     * Mappers from an entry to an id string or null; getSourceGuids drops the nulls, and the ids
     * feed "_id in" queries against the device tables.
     */
    private val insulinSourceGuids: (GKInsulinEntry) -> String? = InsulinSourceGuids
    private val penSourceGuids: (GKInsulinEntry) -> String? = PenSourceGuids
    private val pumpReadingGuids: (GKPumpReading) -> String? = LocalBgPumpReadingGuid
    private val egvCgmGuids: (GKEgv) -> String? = LocalBgCgmGuid
    private val egvPumpGuids: (GKEgv) -> String? = LocalBgPumpGuid
    private val readingMeterGuids: (GKReading) -> String? = LocalBgMeterGuid
    /**
     * Predicates passed to getFilteredPenOrManualInsulinData to keep the GKInsulin subset used for
     * the manual and pen stats.
     */
    private val manualInsulinFilter: (GKInsulin) -> Boolean = ManualInsulinFilter
    private val penInsulinFilter: (GKInsulin) -> Boolean = PenInsulinFilter
    /**
     * Orders entries by ascending timestamp, used before caching and before handing merged lists
     * to stats computers.
     */
    private val GKENTRY_COMPARATOR: Comparator<GKEntry> = Comparator { lhs, rhs -> lhs.timestamp.compareTo(rhs.timestamp) }
    /**
     * Builds glucose stats input from local data for the span. CGM users get EGVs, from sEgvCache
     * or else the fetch manager, plus the CGMs and pumps those EGVs name. Other users get meter
     * readings and pump readings plus their meters and pumps. All entries go into one
     * timestamp-sorted list, returned as the only list in sortedData, which is why callers read
     * index 0 for local data.
     */
    @Throws(NetworkUnavailableException::class)
    private suspend fun getLocalBgStats(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): StatsComputerWithData<GKReadingEntry> {
        val startEnd: StatsDataSource.Timespan =
            StatsDataSource.Timespan(
                startDate,
                endDate
            )
        // Any preference value other than "cgm" takes the meter path.
        val isCGM = AppPreferences.getGlucoseDataSource(context) == "cgm"
        var egvs: List<GKEgv> = java.util.ArrayList<GKEgv>()
        val readings: List<GKReading>
        val pumpReadings: List<GKPumpReading>
        val statsComputer: StatsComputer<GKReadingEntry>
        val mySourceDevices: List<GKSyncDevice>
        if (isCGM) {
            statsComputer = EgvStatsComputer()
            // A hit skips the fetch manager entirely, including its pruning.
            val cachedEgvsList = sEgvCache.get(startEnd)
            if (cachedEgvsList != null) {
                egvs = cachedEgvsList
            } else {
                val range = TimeRange(startDate, endDate)
                // The fetch manager's cache is shared, so it is only read and filled while holding its mutex
                egvs = OnDemandFetchManager.mutex.withLock {
                    OnDemandFetchManager.pruneCache()
                    // The fetch cache is keyed by TimeRange and then by entry class, with one
                    // DataHolder per class tracking database and server fetch status.
                    var dataByClass = OnDemandFetchManager.cache.get(range)
                    if (dataByClass == null) {
                        dataByClass = LinkedHashMap()
                        OnDemandFetchManager.cache.put(range, dataByClass)
                    }
                    var holder = dataByClass.get(GKEgv::class.java) as? OnDemandFetchManager.DataHolder<GKEgv>
                    if (holder == null) {
                        holder = OnDemandFetchManager.DataHolder()
                        dataByClass.put(GKEgv::class.java, holder)
                    }
                    // NOT_ATTEMPTED reads the database; an empty read marks the holder UNAVAILABLE
                    // and checks other cached ranges. It then goes to the server only if the
                    // server was never tried, and otherwise returns holder.data. FETCHED reads the
                    // database again, and UNAVAILABLE always calls the server.
                    when (holder.dbStatus) {
                        OnDemandFetchManager.FetchStatus.NOT_ATTEMPTED -> {
                            val dbEgvs = OnDemandFetchManager.readFromDb(context, range, GKEgv::class.java)
                            if (dbEgvs.isEmpty()) {
                                holder.dbStatus = OnDemandFetchManager.FetchStatus.UNAVAILABLE
                                OnDemandFetchManager.lookUpOtherCaches(range, holder, GKEgv::class.java)
                                // Once the server has been tried for this holder, later calls that
                                // find an empty database return holder.data instead of fetching
                                // again.
                                if (holder.serverStatus == OnDemandFetchManager.FetchStatus.NOT_ATTEMPTED) {
                                    OnDemandFetchManager.fetchFromServer(context, range, holder, GKEgv::class.java)
                                } else {
                                    holder.data
                                }
                            } else {
                                holder.dbStatus = OnDemandFetchManager.FetchStatus.FETCHED
                                dbEgvs
                            }
                        }
                        // This branch reads the database again instead of reusing holder.data.
                        OnDemandFetchManager.FetchStatus.FETCHED ->
                            OnDemandFetchManager.readFromDb(context, range, GKEgv::class.java)
                        OnDemandFetchManager.FetchStatus.UNAVAILABLE ->
                            OnDemandFetchManager.fetchFromServer(context, range, holder, GKEgv::class.java)
                    }
                }
                // Empty results are not cached, so a span with no EGVs goes back through the fetch
                // manager on every call.
                if (!egvs.isEmpty()) {
                    sEgvCache.put(startEnd, egvs)
                    // The size counts map keys, indexed or not, so an eleventh key triggers
                    // removeAt(1). That removes the span with the second-shortest indexed day
                    // count, or an unindexed span as fallback; for example, with indexed counts 0,
                    // 6 and 29, the 6-day span goes.
                    if (sEgvCache.size > 10) {
                        sEgvCache.removeAt(1)
                    }
                }
            }
            // CGM users get no meter or pump readings, so the merged list below holds only EGVs.
            readings = java.util.ArrayList<GKReading>()
            pumpReadings = java.util.ArrayList<GKPumpReading>()
            // Devices are the CGMs, then the pumps, whose _id matches a source id taken from the
            // EGVs.
            mySourceDevices =
                databaseHelper.cgmDao.queryBuilder()
                    .where()
                    .`in`("_id", getSourceGuids(egvs, egvCgmGuids)).query() +
                    databaseHelper.pumpDao.queryBuilder().where()
                        .`in`(
                            "_id",
                            getSourceGuids(
                                egvs,
                                egvPumpGuids
                            )
                        ).query()
        } else {
            statsComputer = ReadingStatsComputer()
            // Meter and pump readings are read through DataSourceHelper on every call, with no
            // cache in this object.
            readings = DataSourceHelper.getData(context, GKReading::class.java, databaseHelper, startDate, endDate)
            pumpReadings = DataSourceHelper.getData(context, GKPumpReading::class.java, databaseHelper, startDate, endDate)
            egvs = java.util.ArrayList<GKEgv>()
            val meters: List<GKMeter> =
                databaseHelper.meterDao.queryBuilder().where()
                    .`in`("_id", getSourceGuids(readings, readingMeterGuids)).query()
            val pumps: List<GKPump> =
                databaseHelper.pumpDao.queryBuilder().where()
                    .`in`("_id", getSourceGuids(pumpReadings, pumpReadingGuids)).query()
            // Meters come first, then pumps, so device order follows the queries and not the
            // entries.
            mySourceDevices = meters + pumps
        }
        // Adding all three lists covers both branches: the CGM path contributes only EGVs, and the
        // meter path contributes readings and pump readings.
        val allObjects: MutableList<GKReadingEntry> = java.util.ArrayList<GKReadingEntry>()
        allObjects.addAll(egvs)
        allObjects.addAll(readings)
        allObjects.addAll(pumpReadings)
        // Sorting interleaves meter and pump readings into one timeline.
        Collections.sort(allObjects, GKENTRY_COMPARATOR)
        val sortedObjects: MutableList<List<GKReadingEntry>> = java.util.ArrayList<List<GKReadingEntry>>()
        sortedObjects.add(allObjects)
        // The GKReadingEntry class token tells getDataSourceForGraph that sortedData holds local
        // entries and not server stats objects.
        return StatsComputerWithData(
            statsComputer,
            sortedObjects,
            mySourceDevices,
            GKReadingEntry::class.java
        )
    }

    /**
     * Picks server stats when DateUtil.getDateIntervalSpan exceeds 90, whatever the glucose
     * source, and local stats otherwise. A 91-day span goes to getServerBgStats, and a 90-day span
     * goes to getLocalBgStats.
     */
    @Throws(NetworkUnavailableException::class)
    private suspend fun getBgStats(context: Context, databaseHelper: GarvelinDatabaseHelper, startDate: Date, endDate: Date): StatsComputerWithData<*> {
        val result: StatsComputerWithData<*> =
            if ((
                DateUtil.getDateIntervalSpan(startDate, endDate) > 90
                )
            ) {
                getServerBgStats(context, databaseHelper, startDate, endDate)
            } else {
                getLocalBgStats(context, databaseHelper, startDate, endDate)
            }
        return result
    }

    /**
     * Uses server hourly stats only for CGM users with spans of 90 days or more; everything else
     * gets the same local data as getBgStats. The threshold is >= here but > in getBgStats, so at
     * exactly 90 days a CGM user gets server hourly stats but local full stats.
     */
    @Throws(
        NetworkUnavailableException::class
    )
    private suspend fun getBgHourlyStats(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): StatsComputerWithData<*> {
        val isCGM = AppPreferences.getGlucoseDataSource(context) == "cgm"
        val result: StatsComputerWithData<*> =
            if ((
                isCGM &&
                (
                    DateUtil.getDateIntervalSpan(
                            startDate,
                            endDate
                        ) >= 90
                    )
                )
            ) {
                getServerBgHourlyStats(context, databaseHelper, startDate, endDate)
            } else {
                getLocalBgStats(context, databaseHelper, startDate, endDate)
            }
        return result
    }

    /**
     * Collects food logs, boluses, extended boluses and CGM carb events for the span into one
     * GKCarbEntry list, cached in sCarbCache, and computes per-day food stats with no source
     * devices.
     */
    private fun getFoodData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): FoodStatsComputer.FoodStatsByDay {
        val startEnd: StatsDataSource.Timespan =
            StatsDataSource.Timespan(
                startDate,
                endDate
            )
        // A hit passes the stored list instance itself on, not a copy.
        var allObjects: MutableList<GKCarbEntry>? = sCarbCache.get(startEnd) as MutableList<GKCarbEntry>?
        if (allObjects == null) {
            allObjects = java.util.ArrayList<GKCarbEntry>()
            allObjects!!.addAll(
                DataSourceHelper.getData(
                    context,
                    GKFood::class.java,
                    databaseHelper,
                    startDate,
                    endDate
                )
            )
            allObjects!!.addAll(
                DataSourceHelper.getData(
                    context,
                    GKBolus::class.java,
                    databaseHelper,
                    startDate,
                    endDate
                )
            )
            allObjects!!.addAll(
                DataSourceHelper.getData(
                    context,
                    GKExtendedBolus::class.java,
                    databaseHelper,
                    startDate,
                    endDate
                )
            )
            allObjects!!.addAll(
                DataSourceHelper.getData(
                    context,
                    GKCgmCarbsEvent::class.java,
                    databaseHelper,
                    startDate,
                    endDate
                )
            )
            // Only non-empty results are sorted and cached, so an empty span is queried again on
            // the next call.
            if (!allObjects!!.isEmpty()) {
                Collections.sort(allObjects, GKENTRY_COMPARATOR)
                sCarbCache.put(startEnd, allObjects)
            }
        }
        return FoodStatsComputer().getStatsByDay(context, allObjects, startDate, endDate, emptyList())
    }

    /**
     * Builds the summary StatsBundle: every insulin variant, food, exercise, weight and blood
     * pressure per-day stats, then glucose full stats from local or server data. It declares
     * NetworkUnavailableException, which can come from the glucose loaders.
     */
    @Throws(NetworkUnavailableException::class)
    suspend fun getAllData(context: Context, databaseHelper: GarvelinDatabaseHelper, startDate: Date, endDate: Date): StatsBundle {
        // In tests every cache, including the EGV and fetch manager caches, is dropped so each run
        // reads fresh data.
        if ((MockUtil.isRunningTest())) {
            invalidateCaches()
        }
        // Every loader below gets the normalized dates, so calls for the same calendar days build
        // equal Timespan keys even when the caller's times differ.
        val startDateGmt: Date = DateUtil.getStartOfDayGMT(startDate)
        val endDateGmt: Date = DateUtil.getEndOfDayGMT(endDate)
        // getInsulinData runs first and fills sInsulinCache with every insulin kind. The CRO pen,
        // pen and manual loaders that follow then read that entry and keep only its GKInsulin
        // items, so moving them ahead of it would change what the cache holds.
        val totalInsulinData: InsulinStatsComputer.InsulinStatsByDay =
            getInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val croPenInsulinData: PenOrManualInsulinStatsComputer.InsulinStatsByDay =
            getCroPenInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val penInsulinData: PenOrManualInsulinStatsComputer.InsulinStatsByDay =
            getPenInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val manualInsulinData: PenOrManualInsulinStatsComputer.InsulinStatsByDay =
            getManualInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        // Average stats use the full insulin list, not just the GKInsulin entries.
        val averageInsulinData: PenOrManualInsulinStatsComputer.InsulinStatsByDay =
            getTotalAverageInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val foodData: FoodStatsComputer.FoodStatsByDay =
            getFoodData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val exerciseData: ExerciseStatsComputer.ExerciseStatsByDay =
            getExerciseData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val weightStats: WeightStatsComputer.WeightStatsByDay =
            getWeightStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val bloodPressureStats: BloodPressureStatsComputer.BloodPressureStatsByDay =
            getBloodPressureStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val bgStats: StatsComputerWithData<*> =
            getBgStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        // Local data gives one list. Server data gives one list for 365 days or more, and
        // otherwise two lists, weekly and then overall.
        val bgSortedObjects: List<List<*>> = bgStats.sortedData
        val bgStatsComputer = bgStats.statsComputer as StatsComputer<Any?>
        val sourceDevices: List<GKSyncDevice> = bgStats.sourceDevices
        // A 120-day span gets two server lists and index 1, the overall 90-day list. A 400-day
        // span gets one list and index 0, and a 30-day span gets local data and index 0.
        val statsInterval: Int
        statsInterval =
            if ((
                (
                    DateUtil.getDateIntervalSpan(startDateGmt, endDateGmt) > 90
                    )
                )
            ) {
                if (bgSortedObjects.size > 1) 1 else 0
            } else {
                0
            }
        // The preference decides which field gets a value: "cgm" fills egvStats, "bg" fills
        // fullStats, and any other value leaves both null. A computer of an unexpected type also
        // leaves both null.
        val fullStats: ReadingStatsComputer.ReadingStats?
        val egvStats: EgvStatsComputer.EgvStats?
        if ((
            AppPreferences.getGlucoseDataSource(context) == "cgm")
        ) {
            // Stats show EGV readings
            if ((bgStatsComputer is ServerStatsComputer)) {
                egvStats =
                    bgStatsComputer.getFullStats(
                        context,
                        bgSortedObjects[statsInterval] as List<GKStatsObjectFromServer>,
                        sourceDevices
                    )
                fullStats = null
            } else if ((bgStatsComputer is EgvStatsComputer)) {
                egvStats = bgStatsComputer.getFullStats(context, bgSortedObjects[statsInterval] as List<GKReadingEntry>, sourceDevices)
                fullStats = null
            } else {
                fullStats = null
                egvStats = null
            }
        } else if ((
            AppPreferences.getGlucoseDataSource(context) == "bg")
        ) {
            // Stats show blood glucose readings
            if ((bgStatsComputer is ServerStatsComputer)) {
                // For meter users the server result is used as ReadingStats, and the as cast
                // throws if getFullStats returns another type.
                fullStats =
                    bgStatsComputer.getFullStats(
                        context,
                        bgSortedObjects[statsInterval] as List<GKStatsObjectFromServer>,
                        sourceDevices
                    ) as ReadingStatsComputer.ReadingStats
                egvStats = null
            } else if ((bgStatsComputer is ReadingStatsComputer)) {
                fullStats = bgStatsComputer.getFullStats(context, bgSortedObjects[statsInterval] as List<GKReadingEntry>, sourceDevices)
                egvStats = null
            } else {
                fullStats = null
                egvStats = null
            }
        } else {
            fullStats = null
            egvStats = null
        }
        // The bundle carries the normalized GMT range, not the caller's dates.
        val statsBundle: StatsBundle =
            StatsBundle(
                TimeRange(startDateGmt, endDateGmt),
                fullStats,
                egvStats,
                totalInsulinData,
                croPenInsulinData,
                penInsulinData,
                manualInsulinData,
                averageInsulinData,
                foodData,
                exerciseData,
                weightStats,
                bloodPressureStats
            )
        return statsBundle
    }

    /**
     * Builds the GraphStatsBundle for charts with full stats and per-day glucose stats. It also
     * carries the point list or hourly server stats for the chart, hourly EGV percentiles for CGM
     * users, and per-day insulin, food, exercise, weight and blood pressure data. Unlike
     * getAllData, it uses total insulin stats and the sorted weight loader.
     */
    @Throws(NetworkUnavailableException::class)
    suspend fun getDataSourceForGraph(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): GraphStatsBundle {
        val startDateGmt: Date = DateUtil.getStartOfDayGMT(startDate)
        val endDateGmt: Date = DateUtil.getEndOfDayGMT(endDate)
        // At 90 days or more, the chart data comes from getBgHourlyStats instead of the glucose
        // list, so the threshold here is >= while statsInterval below uses >.
        val hourlySpanIndex: Int =
            if ((
                (
                    DateUtil.getDateIntervalSpan(startDateGmt, endDateGmt) >= 90
                    )
                )
            ) {
                1
            } else {
                0
            }
        val isCGM = AppPreferences.getGlucoseDataSource(context) == "cgm"
        val totalInsulinData: InsulinStatsComputer.InsulinStatsByDay =
            getTotalInsulinData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val foodData: FoodStatsComputer.FoodStatsByDay =
            getFoodData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val exerciseData: ExerciseStatsComputer.ExerciseStatsByDay =
            getExerciseData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val weightData: WeightStatsComputer.WeightStatsByDay =
            getWeightData(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val bloodPressureData: BloodPressureStatsComputer.BloodPressureStatsByDay =
            getBloodPressureStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val bgStats: StatsComputerWithData<*> =
            getBgStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        var readingStats: List<DailyBgStats?>? = null
        val bgSortedObjects: List<List<*>> = bgStats.sortedData
        val clazz: Class<*> = bgStats.clazz
        val bgStatsComputer = bgStats.statsComputer as StatsComputer<Any?>
        var objectList: List<*>? = null
        val statsInterval: Int
        // Same index rule as in getAllData: 1 only for spans over 90 days with two server lists.
        statsInterval =
            if ((
                (
                    DateUtil.getDateIntervalSpan(startDateGmt, endDateGmt) > 90
                    )
                )
            ) {
                if (bgSortedObjects.size > 1) 1 else 0
            } else {
                0
            }
        // getBgStats returns only these two class tokens, so one branch always sets readingStats.
        if (((clazz === GKReadingEntry::class.java) == true)) {
            objectList = bgSortedObjects[0]
            // Per-day stats always use the first list: all local entries, or for server data
            // either the weekly list under 365 days or the overall 365-day list.
            readingStats = bgStatsComputer.getStatsByDay(context, objectList as List<GKReadingEntry>, startDateGmt, endDateGmt, emptyList()) as List<DailyBgStats?>
        } else if (((clazz === GKStatsObjectFromServer::class.java) == true)) {
            objectList = bgSortedObjects[0]
            readingStats =
                bgStatsComputer.getStatsByDay(context, objectList as List<GKStatsObjectFromServer>, startDateGmt, endDateGmt, emptyList()) as List<DailyBgStats?>
        }
        // This second getBgStats call has the same arguments as the first. Its computer and source
        // devices are used below, while the data still comes from the first call's
        // bgSortedObjects.
        val bgStatsLongRange: StatsComputerWithData<*> =
            getBgStats(
                context,
                databaseHelper,
                startDateGmt,
                endDateGmt
            )
        val bgStatsComputerLongRange = bgStatsLongRange.statsComputer as StatsComputer<Any?>
        val sourceDevicesLongRange: List<GKSyncDevice> = bgStatsLongRange.sourceDevices
        val fullStats: ReadingStatsComputer.ReadingStats?
        val egvStats: EgvStatsComputer.EgvStats?
        if ((
            AppPreferences.getGlucoseDataSource(context) == "cgm")
        ) {
            // Stats show EGV readings
            if ((bgStatsComputerLongRange is ServerStatsComputer)) {
                egvStats =
                    bgStatsComputerLongRange.getFullStats(
                        context,
                        bgSortedObjects[statsInterval] as List<GKStatsObjectFromServer>,
                        sourceDevicesLongRange
                    )
                fullStats = null
            } else if ((bgStatsComputerLongRange is EgvStatsComputer)) {
                egvStats = bgStatsComputerLongRange.getFullStats(context, bgSortedObjects[statsInterval] as List<GKReadingEntry>, sourceDevicesLongRange)
                fullStats = null
            } else {
                fullStats = null
                egvStats = null
            }
        } else if ((
            AppPreferences.getGlucoseDataSource(context) == "bg")
        ) {
            // Stats show blood glucose readings
            if ((bgStatsComputerLongRange is ServerStatsComputer)) {
                fullStats =
                    bgStatsComputerLongRange.getFullStats(
                        context,
                        bgSortedObjects[statsInterval] as List<GKStatsObjectFromServer>,
                        sourceDevicesLongRange
                    ) as ReadingStatsComputer.ReadingStats
                egvStats = null
            } else if ((bgStatsComputerLongRange is ReadingStatsComputer)) {
                fullStats = bgStatsComputerLongRange.getFullStats(context, bgSortedObjects[statsInterval] as List<GKReadingEntry>, sourceDevicesLongRange)
                egvStats = null
            } else {
                fullStats = null
                egvStats = null
            }
        } else {
            fullStats = null
            egvStats = null
        }
        // Stays null for meter users.
        var egvHourlyAverages: Map<String, List<Int>>? = null
        if ((hourlySpanIndex != 0)) {
            val hourlyStats: StatsComputerWithData<*> =
                getBgHourlyStats(
                    context,
                    databaseHelper,
                    startDateGmt,
                    endDateGmt
                )
            // At 90 days or more objectList is replaced. CGM users get server hourly stats, and
            // meter users get the local list from getLocalBgStats again.
            objectList = hourlyStats.sortedData[0]
        }
        if ((isCGM == true)) {
            if ((hourlySpanIndex != 0)) {
                // Server path: percentiles come from the hourly server objects.
                egvHourlyAverages = ServerStatsComputer.Companion.egvHourlyPercentiles(objectList as List<GKStatsHourly>)
            } else {
                // This is reached only for spans under 90 days, where getBgStats took the local
                // CGM path and returned an EgvStatsComputer, so the cast holds. objectList is then
                // the sorted EGV list.
                val egvStatsComputer: EgvStatsComputer = bgStats.statsComputer as EgvStatsComputer
                egvHourlyAverages = egvStatsComputer.egvHourlyPercentiles(objectList as List<GKReadingEntry>)
            }
        }
        // objectList is sortedData[0] of either the glucose data or the hourly data and is passed
        // as the chart's point list.
        return GraphStatsBundle(
            fullStats,
            egvStats,
            readingStats as List<DailyBgStats>,
            objectList as List<GKReadingEntry>,
            egvHourlyAverages,
            totalInsulinData,
            foodData,
            exerciseData,
            weightData,
            bloodPressureData
        )
    }

    /**
     * Clears all caches, including EGVs and the fetch manager's cache.
     */
    @JvmStatic
    fun invalidateCaches() {
        invalidateCaches(true)
    }

    /**
     * Maps each object with guidMapper, skips nulls and removes duplicates, keeping first-seen
     * order; a null list gives an empty result. For example, the ids "a", null, "b", "a" give
     * ["a", "b"].
     */
    fun <T> getSourceGuids(objects: List<T>?, guidMapper: (T) -> String?): List<String> {
        var safeObjects = objects ?: emptyList()
        val guids = ArrayList<String>()
        for (o in safeObjects) {
            val guid = guidMapper(o)
            if (guid != null) {
                guids.add(guid)
            }
        }
        return guids.distinct()
    }

    /**
     * With false, only the insulin and carb caches are cleared, keeping EGV data and the fetch
     * manager's cache.
     */
    @JvmStatic
    fun invalidateCaches(clearEgvCache: Boolean) {
        if (clearEgvCache) {
            sEgvCache.clear()
            OnDemandFetchManager.invalidateCache()
        }
        sInsulinCache.clear()
        sCarbCache.clear()
    }

    /**
     * Returns every insulin-related entry for the span sorted by timestamp: insulin logs,
     * scheduled, suspended and temporary basals, boluses, extended boluses and daily summaries. A
     * cache hit returns the stored list as is, so if getFilteredPenOrManualInsulinData filled the
     * entry first, it holds only GKInsulin entries.
     */
    private fun getAllInsulinObjects(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): List<GKInsulinEntry> {
        val startEnd: StatsDataSource.Timespan =
            StatsDataSource.Timespan(
                startDate,
                endDate
            )
        var allObjects: MutableList<GKInsulinEntry>? = sInsulinCache.get(startEnd) as MutableList<GKInsulinEntry>?
        if (allObjects == null) {
            allObjects = java.util.ArrayList<GKInsulinEntry>()
            allObjects!!.addAll(DataSourceHelper.getData(context, GKInsulin::class.java, databaseHelper, startDate, endDate))
            allObjects!!.addAll(DataSourceHelper.getData(context, GKScheduledBasal::class.java, databaseHelper, startDate, endDate))
            allObjects!!.addAll(DataSourceHelper.getData(context, GKSuspendBasal::class.java, databaseHelper, startDate, endDate))
            allObjects!!.addAll(DataSourceHelper.getData(context, GKTemporaryBasal::class.java, databaseHelper, startDate, endDate))
            allObjects!!.addAll(DataSourceHelper.getData(context, GKBolus::class.java, databaseHelper, startDate, endDate))
            allObjects!!.addAll(DataSourceHelper.getData(context, GKExtendedBolus::class.java, databaseHelper, startDate, endDate))
            // Daily summaries pass through filterOnePerDayLatest, an extension brought into scope
            // by with(UserStatsUtility).
            allObjects!!.addAll(
                with(UserStatsUtility) {
                    DataSourceHelper.getData(context, GKDailyInsulinSummary::class.java, databaseHelper, startDate, endDate).filterOnePerDayLatest()
                }
            )
            // Empty results are not cached and are queried again on the next call.
            if (!allObjects!!.isEmpty()) {
                Collections.sort(allObjects, GKENTRY_COMPARATOR)
                sInsulinCache.put(startEnd, allObjects)
            }
        }
        return allObjects
    }

    /**
     * Total insulin stats over the full insulin list, with the computer built from GKConfig.isCro
     * and no source devices.
     */
    private fun getTotalInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): InsulinStatsComputer.InsulinStatsByDay {
        val allObjects: List<GKInsulinEntry> = getAllInsulinObjects(context, databaseHelper, startDate, endDate)
        return TotalInsulinStatsComputer(GKConfig.isCro(context)).getStatsByDay(context, allObjects, startDate, endDate, emptyList())
    }

    /**
     * Used by getDataSourceForGraph; it merges weights and Validic weights and sorts them by
     * timestamp, which is the only difference from getWeightStats.
     */
    private fun getWeightData(context: Context, databaseHelper: GarvelinDatabaseHelper, startDate: Date, endDate: Date): WeightStatsComputer.WeightStatsByDay {
        val statsComputer: TotalsStatsComputer<GKWeightEntry, WeightStatsComputer.WeightStatsByDay> =
            WeightStatsComputer(
                context
            )
        val weightMeasurements: List<GKWeight> = DataSourceHelper.getData(context, GKWeight::class.java, databaseHelper, startDate, endDate)
        val validicBiometrics: List<GKValidicWeight> =
            DataSourceHelper.getData(context, GKValidicWeight::class.java, databaseHelper, startDate, endDate)
        val allObjects = java.util.ArrayList<GKWeightEntry>()
        allObjects.addAll(weightMeasurements)
        allObjects.addAll(validicBiometrics)
        Collections.sort(allObjects, GKENTRY_COMPARATOR)
        return statsComputer.getStatsByDay(context, allObjects, startDate, endDate, emptyList()) as WeightStatsComputer.WeightStatsByDay
    }
    /**
     * Used by getAllData; it concatenates the two weight sources, device weights first, without
     * sorting.
     */
    private suspend fun getWeightStats(context: Context, databaseHelper: GarvelinDatabaseHelper, startDate: Date, endDate: Date): WeightStatsComputer.WeightStatsByDay {
        val statsComputer: TotalsStatsComputer<GKWeightEntry, WeightStatsComputer.WeightStatsByDay> =
            WeightStatsComputer(
                context
            )
        val weightMeasurements: List<GKWeight> = DataSourceHelper.getData(context, GKWeight::class.java, databaseHelper, startDate, endDate)
        val validicBiometrics: List<GKValidicWeight> =
            DataSourceHelper.getData(context, GKValidicWeight::class.java, databaseHelper, startDate, endDate)
        val allObjects: List<GKWeightEntry> =
            weightMeasurements + validicBiometrics
        return statsComputer.getStatsByDay(context, allObjects, startDate, endDate, emptyList())
    }
    /**
     * Combines device blood pressure records with Validic biometric measurements, calling
     * deserialize on each Validic measurement before adding it. The merged list goes to the
     * computer unsorted, device records first, and the computer is built with the database helper.
     */
    private suspend fun getBloodPressureStats(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): BloodPressureStatsComputer.BloodPressureStatsByDay {
        val statsComputer: TotalsStatsComputer<GKBloodPressureEntry, BloodPressureStatsComputer.BloodPressureStatsByDay> =
            BloodPressureStatsComputer(
                databaseHelper
            )
        val bloodPressureEntries = java.util.ArrayList<GKBloodPressureEntry>()
        val bloodPressureMeasurements: List<GKBloodPressure> =
            DataSourceHelper.getData(context, GKBloodPressure::class.java, databaseHelper, startDate, endDate)
        val validicBiometricMeasurements: List<GKValidicBiometricMeasurement> =
            DataSourceHelper.getData(context, GKValidicBiometricMeasurement::class.java, databaseHelper, startDate, endDate)
        for (measurement: GKValidicBiometricMeasurement in validicBiometricMeasurements) {
            measurement.deserialize()
        }
        bloodPressureEntries.addAll(bloodPressureMeasurements)
        bloodPressureEntries.addAll(validicBiometricMeasurements)
        return statsComputer.getStatsByDay(context, bloodPressureEntries, startDate, endDate, emptyList())
    }

    /**
     * Insulin stats with the pumps whose _id appears among the entries' source ids, passed to the
     * computer as source devices.
     */
    private fun getInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): InsulinStatsComputer.InsulinStatsByDay {
        val allObjects: List<GKInsulinEntry> = getAllInsulinObjects(context, databaseHelper, startDate, endDate)
        val insulinGuids: List<String> = getSourceGuids(allObjects, insulinSourceGuids)
        val pumps: List<GKPump> = databaseHelper.pumpDao.queryBuilder().where().`in`("_id", insulinGuids).query()
        return InsulinStatsComputer(GKConfig.isCro(context)).getStatsByDay(context, allObjects, startDate, endDate, pumps)
    }

    /**
     * Pen stats cover only the GKInsulin entries that pass penInsulinFilter.
     */
    private fun getPenInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): PenOrManualInsulinStatsComputer.InsulinStatsByDay {
        return getFilteredPenOrManualInsulinData(context, databaseHelper, startDate, endDate, penInsulinFilter)
    }

    /**
     * A null filter keeps every GKInsulin entry for the CRO pen stats.
     */
    private fun getCroPenInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): PenOrManualInsulinStatsComputer.InsulinStatsByDay {
        return getFilteredPenOrManualInsulinData(context, databaseHelper, startDate, endDate, null)
    }

    /**
     * Looks up pens whose _id matches a source id from penSourceGuids; the cast widens the result
     * to GKSyncDevice.
     */
    private fun getPenSourceDevices(allObjects: List<GKInsulinEntry>, databaseHelper: GarvelinDatabaseHelper): List<GKSyncDevice> {
        val penGuids: List<String> = getSourceGuids(allObjects, penSourceGuids)
        return databaseHelper.penDao.queryBuilder().where().`in`("_id", penGuids).query() as List<GKSyncDevice>
    }

    /**
     * Manual stats cover only the GKInsulin entries that pass manualInsulinFilter.
     */
    private fun getManualInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): PenOrManualInsulinStatsComputer.InsulinStatsByDay {
        return getFilteredPenOrManualInsulinData(context, databaseHelper, startDate, endDate, manualInsulinFilter)
    }

    /**
     * Average stats over the full insulin list, with an empty device list.
     */
    private fun getTotalAverageInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): PenOrManualInsulinStatsComputer.InsulinStatsByDay {
        val sourceDevices: List<GKSyncDevice> = emptyList()
        val allObjects: List<GKInsulinEntry> = getAllInsulinObjects(context, databaseHelper, startDate, endDate)
        return AverageInsulinStatsComputer().getStatsByDay(context, allObjects, startDate, endDate, sourceDevices)
    }

    /**
     * Exercise logs, Validic routines and Validic fitness entries are merged and sorted by
     * timestamp before the per-day stats.
     */
    private fun getExerciseData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): ExerciseStatsComputer.ExerciseStatsByDay {
        val exercises: List<GKExercise> = DataSourceHelper.getData(context, GKExercise::class.java, databaseHelper, startDate, endDate)
        val validicRoutines: List<GKValidicRoutine> =
            DataSourceHelper.getData(context, GKValidicRoutine::class.java, databaseHelper, startDate, endDate)
        val validicFitnesses: List<GKValidicFitness> =
            DataSourceHelper.getData(context, GKValidicFitness::class.java, databaseHelper, startDate, endDate)
        val allObjects = java.util.ArrayList<GKExerciseEntry>()
        allObjects.addAll(exercises)
        allObjects.addAll(validicRoutines)
        allObjects.addAll(validicFitnesses)
        Collections.sort(allObjects, GKENTRY_COMPARATOR)
        val statsComputer = ExerciseStatsComputer()
        return statsComputer.getStatsByDay(context, allObjects, startDate, endDate, emptyList())
    }

    /**
     * Loads server-aggregated glucose stats, EGV-based for CGM users and BG-based otherwise, and
     * is reached only through getBgStats for spans over 90 days. The DataSourceHelper calls take
     * only the context and database helper, not the span dates. The source device list is always
     * empty.
     */
    private fun getServerBgStats(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): StatsComputerWithData<GKStatsObjectFromServer> {
        val dateInterval: Int = DateUtil.getDateIntervalSpan(startDate, endDate)
        val isCGM = AppPreferences.getGlucoseDataSource(context) == "cgm"
        val statsComputer = ServerStatsComputer()
        val sortedObjects: MutableList<List<*>> = java.util.ArrayList<List<*>>()
        if ((
            isCGM == true)
        ) {
            // User wants to get CGM readings
            if ((dateInterval >= 365)) {
                sortedObjects.add(DataSourceHelper.getEgvStatsOverall365Days(context, databaseHelper))
            } else {
                sortedObjects.add(DataSourceHelper.getEgvStatsWeekly90Days(context, databaseHelper))
                sortedObjects.add(DataSourceHelper.getEgvStatsOverall90Days(context, databaseHelper))
            }
        } else {
            // User wants to get blood glucose readings
            if ((dateInterval >= 365)) {
                sortedObjects.add(DataSourceHelper.getBgStatsOverall365Days(context, databaseHelper))
            } else {
                sortedObjects.add(DataSourceHelper.getBgStatsWeekly90Days(context, databaseHelper))
                sortedObjects.add(DataSourceHelper.getBgStatsOverall90Days(context, databaseHelper))
            }
        }
        return StatsComputerWithData(
            statsComputer,
            sortedObjects as List<List<GKStatsObjectFromServer>>,
            emptyList(),
            GKStatsObjectFromServer::class.java
        )
    }

    /**
     * Returns one list of hourly server stats, the 365-day set for spans of 365 days or more and
     * the 90-day set otherwise, with no source devices.
     */
    private fun getServerBgHourlyStats(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date
    ): StatsComputerWithData<GKStatsObjectFromServer> {
        val dateInterval: Int = DateUtil.getDateIntervalSpan(startDate, endDate)
        val isCGM = AppPreferences.getGlucoseDataSource(context) == "cgm"
        val statsComputer = ServerStatsComputer()
        val sortedObjects: MutableList<List<*>> = java.util.ArrayList<List<*>>()
        if ((isCGM == true)) {
            // Only called for CGM users, so isCGM is expected to be true here
            if ((dateInterval >= 365)) {
                sortedObjects.add(DataSourceHelper.getEgvStatsHourly365Days(context, databaseHelper))
            } else {
                sortedObjects.add(DataSourceHelper.getEgvStatsHourly90Days(context, databaseHelper))
            }
        }
        return StatsComputerWithData(
            statsComputer,
            sortedObjects as List<List<GKStatsObjectFromServer>>,
            emptyList(),
            GKStatsObjectFromServer::class.java
        )
    }

    /**
     * Loads GKInsulin entries for the span, applies the optional filter, looks up pen devices for
     * the kept entries and computes pen-or-manual stats.
     */
    private fun getFilteredPenOrManualInsulinData(
        context: Context,
        databaseHelper: GarvelinDatabaseHelper,
        startDate: Date,
        endDate: Date,
        insulinFilter: ((GKInsulin) -> Boolean)?
    ): PenOrManualInsulinStatsComputer.InsulinStatsByDay {
        val startEnd: StatsDataSource.Timespan =
            StatsDataSource.Timespan(
                startDate,
                endDate
            )
        // This read uses the same cache and key as getAllInsulinObjects, whose list also holds
        // boluses and basals, so only its GKInsulin entries are taken.
        var allObjects: MutableList<GKInsulin>? = sInsulinCache.get(startEnd)?.filterIsInstance<GKInsulin>()?.toMutableList()
        // On a miss only GKInsulin entries are loaded, and a non-empty list is stored in
        // sInsulinCache under the same key getAllInsulinObjects reads.
        if (allObjects == null) {
            allObjects = ArrayList<GKInsulin>(
                DataSourceHelper.getData(
                    context,
                    GKInsulin::class.java,
                    databaseHelper,
                    startDate,
                    endDate
                )
            )
            if (!allObjects!!.isEmpty()) {
                Collections.sort(allObjects, GKENTRY_COMPARATOR)
                sInsulinCache.put(startEnd, allObjects as MutableList<GKInsulinEntry>)
            }
        }
        // With a null filter or an empty list, the unfiltered list is used directly.
        var filteredInsulins: MutableList<GKInsulin> = allObjects!!
        if (!allObjects!!.isEmpty() && insulinFilter != null) {
            filteredInsulins = java.util.ArrayList<GKInsulin>()
            for (insulin: GKInsulin in allObjects!!) {
                if (((insulinFilter as Function1<GKInsulin?, Boolean?>).invoke(insulin) as Boolean)) {
                    filteredInsulins.add(insulin)
                }
            }
        }
        // Pens are looked up from the filtered entries only, so each variant gets just the pens
        // its own entries reference.
        val devices = getPenSourceDevices(filteredInsulins as List<GKInsulinEntry>, databaseHelper)
        return PenOrManualInsulinStatsComputer().getStatsByDay(context, filteredInsulins as List<GKInsulinEntry>, startDate, endDate, devices)
    }
}
