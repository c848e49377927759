/*
 * Reads logbook records, server statistics and pattern results from the app's ORMLite database.
 * Every public query uses the helper it is given, or looks one up from the context, then builds a
 * filtered query and returns the matching rows. The list queries log SQLException and
 * NullPointerException and return an empty list, so callers get an empty list rather than an
 * exception. getLatestEntryDate polls twenty tables for their newest live row at or before now and
 * keeps the maximum. getData returns rows of any class within a date range and drops insulin that
 * is excluded from calculations. The only shared state is the logger.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly
import com.garvelin.library.utilities.isExcludedFromCalculations
import com.garvelin.library.utilities.Statistics
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.j256.ormlite.dao.Dao
import java.sql.SQLException
import java.util.Collections
import java.util.Date

/**
 * Stateless singleton: each call resolves its own helper and runs its own query, so calls do not
 * depend on one another's order.
 */
object DataSourceHelper {
    /**
     * Shared logger that every catch block writes to.
     */
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Prefix for logged null-pointer failures; the private getData writes its own
     * "NullPointerException: " text instead.
     */
    private const val NULL_POINTER_EXCEPTION = "NullPointerException "

    /**
     * Hourly stats rows whose dayCount is 365 and whose type is "bg", in ascending identifier
     * order.
     */
    fun getBgStatsHourly365Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsHourly> {
        return try {
            // A given helper wins; the context is used only when helper is null. If both are null,
            // context!! throws NullPointerException, which the second catch turns into an empty
            // list.
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // The orderBy is set before where(), so the sort applies to the whole filtered query.
            // Both conditions must match, so a row with dayCount 90 or type "egv" is left out.
            dbHelper.statsHourlyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 365).and()
                .eq("type", "bg")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            // Failure is not reported to the caller; an empty list here looks the same as a table
            // with no matching rows.
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Same query as the "bg" 365-day version, but it selects type "egv".
     */
    fun getEgvStatsHourly365Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsHourly> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsHourlyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 365).and()
                .eq("type", "egv")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Hourly "bg" rows for the 90-day window, in ascending identifier order.
     */
    fun getBgStatsHourly90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsHourly> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsHourlyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 90).and()
                .eq("type", "bg")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Hourly "egv" rows for the 90-day window, in ascending identifier order.
     */
    fun getEgvStatsHourly90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsHourly> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsHourlyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 90).and()
                .eq("type", "egv")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Overall stats have no orderBy, so rows come back in whatever order the database returns
     * them; callers that need one row should not rely on position.
     */
    fun getBgStatsOverall365Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsOverall> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsOverallDao.queryBuilder()
                .where().eq("dayCount", 365).and()
                .eq("type", "bg")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Overall "egv" stats for 365 days, unordered, with the same empty-list fallback.
     */
    fun getEgvStatsOverall365Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsOverall> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsOverallDao.queryBuilder()
                .where().eq("dayCount", 365).and()
                .eq("type", "egv")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Overall "bg" stats for the 90-day window, unordered.
     */
    fun getBgStatsOverall90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsOverall> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsOverallDao.queryBuilder()
                .where().eq("dayCount", 90).and()
                .eq("type", "bg")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Overall "egv" stats for the 90-day window, unordered.
     */
    fun getEgvStatsOverall90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsOverall> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsOverallDao.queryBuilder()
                .where().eq("dayCount", 90).and()
                .eq("type", "egv")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Weekly "bg" rows for 90 days, in ascending identifier order; there is no 365-day weekly
     * query here.
     */
    fun getBgStatsWeekly90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsWeekly> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsWeeklyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 90).and()
                .eq("type", "bg")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Weekly "egv" rows for 90 days, in ascending identifier order.
     */
    fun getEgvStatsWeekly90Days(
        context: Context?,
        helper: GarvelinDatabaseHelper?
    ): List<GKStatsWeekly> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            dbHelper.statsWeeklyDao.queryBuilder()
                .orderBy("identifier", true)
                .where().eq("dayCount", 90).and()
                .eq("type", "egv")
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    @JvmStatic
    fun getBestDays(
        context: Context?,
        helper: GarvelinDatabaseHelper?,
        dataType: String?,
        dateIntervalSpan: Int,
        startDate: Date,
        endDate: Date
    ): List<GKPatternsBestDays> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // Keeps only rows with errorCode 0 that match the data type and span. syncTimestamp
            // must fall between the GMT start of startDate's day and the GMT end of endDate's day,
            // both ends included. For example, passing the same date twice covers that whole GMT
            // day.
            dbHelper.patternsBestDaysDao.queryBuilder()
                .where().eq("errorCode", 0).and()
                .eq("dataType", dataType).and()
                .eq("dateIntervalSpan", dateIntervalSpan).and()
                .ge("syncTimestamp", DateUtil.getStartOfDayGMT(startDate)).and()
                .le("syncTimestamp", DateUtil.getEndOfDayGMT(endDate))
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Same filters as getBestDays, applied to the summary statement table.
     */
    @JvmStatic
    fun getSummaryStatements(
        context: Context?,
        helper: GarvelinDatabaseHelper?,
        dataType: String?,
        dateIntervalSpan: Int,
        startDate: Date,
        endDate: Date
    ): List<GKPatternsSummaryStatements> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // Unordered result; only rows whose errorCode is 0 and whose syncTimestamp lies inside
            // the GMT day bounds are returned.
            dbHelper.patternsSummaryStatementsDao.queryBuilder()
                .where().eq("errorCode", 0).and()
                .eq("dataType", dataType).and()
                .eq("dateIntervalSpan", dateIntervalSpan).and()
                .ge("syncTimestamp", DateUtil.getStartOfDayGMT(startDate)).and()
                .le("syncTimestamp", DateUtil.getEndOfDayGMT(endDate))
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Same filters as getBestDays, but results are sorted by rank ascending.
     */
    @JvmStatic
    fun getTimeOfDays(
        context: Context?,
        helper: GarvelinDatabaseHelper?,
        dataType: String?,
        dateIntervalSpan: Int,
        startDate: Date,
        endDate: Date
    ): List<GKPatternsTimeOfDay> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // rank ascending puts rank 1 first, so callers can take the head of the list as the
            // top entry.
            dbHelper.patternsTimeOfDaysDao.queryBuilder()
                .orderBy("rank", true)
                .where().eq("errorCode", 0).and()
                .eq("dataType", dataType).and()
                .eq("dateIntervalSpan", dateIntervalSpan).and()
                .ge("syncTimestamp", DateUtil.getStartOfDayGMT(startDate)).and()
                .le("syncTimestamp", DateUtil.getEndOfDayGMT(endDate))
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Every error-free summary statement of one data type, with no span or date limits.
     */
    fun getAllSummaryStatements(
        context: Context?,
        helper: GarvelinDatabaseHelper?,
        dataType: String?
    ): List<GKPatternsSummaryStatements> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // Without the span and syncTimestamp conditions, rows from every interval and sync
            // come back together.
            dbHelper.patternsSummaryStatementsDao.queryBuilder()
                .where().eq("errorCode", 0).and()
                .eq("dataType", dataType)
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Every error-free time-of-day pattern of one data type, sorted by rank, with no span or date
     * limits.
     */
    fun getAllTimeOfDays(
        context: Context?,
        helper: GarvelinDatabaseHelper?,
        dataType: String?
    ): List<GKPatternsTimeOfDay> {
        return try {
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // With no span filter, ranks from different spans can repeat in the sorted list.
            dbHelper.patternsTimeOfDaysDao.queryBuilder()
                .orderBy("rank", true)
                .where().eq("errorCode", 0).and()
                .eq("dataType", dataType)
                .query()
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            logger.e(NULL_POINTER_EXCEPTION + e)
            ArrayList()
        }
    }

    /**
     * Returns the newest timestamp across all logbook sources. It returns the current time when
     * context is null or a SQLException occurs, and distantPastDate when every source is empty.
     */
    fun getLatestEntryDate(context: Context?): Date {
        // Without a context no helper can be obtained, because this method takes no helper
        // argument.
        if (context == null) {
            return Date()
        }
        return try {
            val helper = DatabaseHelper.getHelper(context)
            val pastDate: Date = DateUtil.distantPastDate
            // Upper bound for every query, so entries dated in the future are never picked as the
            // latest.
            val now: Date = DateUtil.nowGMT
            // Holds one date per source: sixteen from the generic lookup and four from the EGV and
            // pump lookups.
            val mostRecentData: MutableList<Date> = ArrayList()
            mostRecentData.add(
                getLatestEntryDate(
                    helper.readingDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.foodDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.insulinDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.exerciseDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.injectableMedicationDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.noteDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.oralMedicationDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.otherMedicationDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.weightsDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.validicBiometricMeasurementDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.validicFitnessDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.validicWeightDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.validicRoutineDao,
                    "timestamp", now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.bloodPressuresDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.a1CsDao, "timestamp",
                    now
                ) ?: pastDate
            )
            mostRecentData.add(
                getLatestEntryDate(
                    helper.ketoneDao, "timestamp",
                    now
                ) ?: pastDate
            )
            // EGV rows are sorted and bounded on displayTime, so they need their own lookup rather
            // than the generic GKEvent one.
            mostRecentData.add(getLatestEgvDate(helper, now, pastDate))
            // Pump readings, boluses and extended boluses are keyed on pumpTimestamp, each in its
            // own lookup.
            mostRecentData.add(
                getLatestPumpReadingDate(
                    helper,
                    now, pastDate
                )
            )
            mostRecentData.add(getLatestBolusDate(helper, now, pastDate))
            mostRecentData.add(
                getLatestExtendedBolusDate(
                    helper, now,
                    pastDate
                )
            )
            // The list is never empty, so max does not throw. Example: if notes end on the 3rd and
            // readings on the 5th while the rest hold pastDate, the readings date from the 5th is
            // returned.
            Collections.max(mostRecentData)
        } catch (e: SQLException) {
            // Only SQLException is caught here, unlike the list queries; any other exception
            // reaches the caller.
            e.printStackTrace()
            // On a database error the current time is returned, so the result cannot tell a
            // failure from fresh data.
            Date()
        }
    }

    /**
     * Newest EGV displayTime that is not soft-deleted and not after now, or pastDate if there is
     * none.
     */
    @Throws(SQLException::class)
    private fun getLatestEgvDate(
        helper: GarvelinDatabaseHelper,
        now: Date,
        pastDate: Date
    ): Date {
        // Sorting descending with limit 1 fetches at most the single newest row instead of the
        // whole table.
        val egvList =
            helper.egvDao.queryBuilder().orderBy("displayTime", false)
                .limit(1.toLong()).where().eq("softDeleted", false).and()
                .le("displayTime", now).query()
        // Returns the row's displayTime, so the sort column and the returned value agree.
        return if (!egvList.isEmpty()) egvList[0].displayTime else pastDate
    }

    /**
     * Newest live pump reading at or before now, or pastDate if there is none.
     */
    @Throws(SQLException::class)
    private fun getLatestPumpReadingDate(
        helper: GarvelinDatabaseHelper,
        now: Date,
        pastDate: Date
    ): Date {
        // The soft-delete and now conditions match the generic lookup, but they apply to
        // pumpTimestamp.
        val pumpReadingList = helper.pumpReadingDao.queryBuilder()
            .orderBy("pumpTimestamp", false).limit(1.toLong()).where()
            .eq("softDeleted", false).and()
            .le("pumpTimestamp", now).query()
        return if (!pumpReadingList.isEmpty()) pumpReadingList[0].pumpTimestamp else pastDate
    }

    /**
     * Same pumpTimestamp lookup as for pump readings, run against the bolus table.
     */
    @Throws(SQLException::class)
    private fun getLatestBolusDate(helper: GarvelinDatabaseHelper, now: Date, pastDate: Date): Date {
        val pumpReadingList = helper.bolusDao.queryBuilder()
            .orderBy("pumpTimestamp", false).limit(1.toLong()).where()
            .eq("softDeleted", false).and()
            .le("pumpTimestamp", now).query()
        return if (!pumpReadingList.isEmpty()) pumpReadingList[0].pumpTimestamp else pastDate
    }

    /**
     * Same pumpTimestamp lookup, run against the extended bolus table.
     */
    @Throws(SQLException::class)
    private fun getLatestExtendedBolusDate(
        helper: GarvelinDatabaseHelper,
        now: Date,
        pastDate: Date
    ): Date {
        val pumpReadingList = helper.extendedBolusDao.queryBuilder()
            .orderBy("pumpTimestamp", false).limit(1.toLong()).where()
            .eq("softDeleted", false).and()
            .le("pumpTimestamp", now).query()
        return if (!pumpReadingList.isEmpty()) pumpReadingList[0].pumpTimestamp else pastDate
    }

    /**
     * Returns null instead of a placeholder when nothing matches, so the caller chooses the
     * fallback; SQLException reaches the caller.
     */
    @Throws(SQLException::class)
    fun <T : GKEvent> getLatestEntryDate(
        dao: Dao<T, String>,
        timestampName: String, nowGmt: Date
    ): Date? {
        // The timestampName column drives both the sort and the upper bound, but the value
        // returned is the row's timestampGMT.
        val datedLogbookEvents = dao.queryBuilder().orderBy(timestampName, false).limit(1.toLong())
            .where().eq("softDeleted", false).and().le(timestampName, nowGmt)
            .query()
        // Empty result, for example a table holding only soft-deleted or future-dated rows, gives
        // null.
        return if (!datedLogbookEvents.isEmpty()) datedLogbookEvents[0].timestampGMT else null
    }

    /**
     * Public entry point: sorts ascending and sets no explicit row limit.
     */
    fun <T : GKObject> getData(
        context: Context?, clazz: Class<T>?,
        helper: GarvelinDatabaseHelper?, rangeBegin: Date?, rangeEnd: Date?
    ): List<T> {
        // Passing null for the limit leaves the row count to the private overload's limit(limit)
        // call.
        return getData(context, clazz, helper, rangeBegin, rangeEnd, true, null)
    }

    /**
     * A null ascending skips sorting, and limit is handed to the query builder unchanged.
     */
    private fun <T : GKObject> getData(
        context: Context?, clazz: Class<T>?,
        helper: GarvelinDatabaseHelper?, rangeBegin: Date?, rangeEnd: Date?,
        ascending: Boolean?, limit: Long?
    ): List<T> {
        return try {
            // Picks the timestamp column for the given class; it is used for the sort and for both
            // range bounds.
            val sort = Statistics.timestampFieldForClass(clazz)
            val dbHelper = helper ?: DatabaseHelper.getHelper(context!!)
            // The DAO is chosen by class at run time, so one method serves every GKObject table.
            var queryBuilder = dbHelper.getDaoForClass(clazz).queryBuilder().limit(limit)
            // The orderBy is added before where(), as the builder chain expects.
            if (ascending != null) {
                queryBuilder = queryBuilder.orderBy(sort, ascending)
            }
            // Both range ends are inclusive. A row stamped exactly at rangeEnd is kept, and
            // soft-deleted rows are never returned.
            val result: List<T> = queryBuilder.where()
                .eq("softDeleted", false).and()
                .ge(sort, rangeBegin).and()
                .le(sort, rangeEnd).query()
            // Filtering happens in memory after the query, so an explicit limit counts insulin
            // rows that are then dropped.
            val filtered: MutableList<T> = ArrayList()

            // leave out insulin that is excluded from calculations
            for (gkObject in result) {
                // The exclusion check needs a context. If a caller passes a helper but a null
                // context, the helper's context is used.
                if (gkObject is GKInsulin) {
                    val insulin = gkObject
                    if (insulin.isExcludedFromCalculations(context ?: dbHelper.context)) {
                        continue  // do not add insulin into the list
                    }
                }
                filtered.add(gkObject)
            }
            // Keeps the query's order, because the loop appends only the rows it does not skip.
            filtered
        } catch (sqlException: SQLException) {
            logger.e("SQLException: $sqlException")
            ArrayList()
        } catch (e: NullPointerException) {
            // A null context with a null helper, or a null from the DAO lookup, lands here and
            // yields an empty list.
            logger.e("NullPointerException: $e")
            ArrayList()
        }
    }
}
