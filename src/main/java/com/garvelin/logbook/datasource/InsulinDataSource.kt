/*
 * Collects the insulin entries for the current period from four sources. These are bolus, extended
 * bolus, daily insulin summaries and injectable medications, all skipping soft-deleted rows within
 * startDate..endDate. Summaries are thinned by filterOnePerDayLatest, and injectables drop any
 * GKInsulin excluded from calculations. The companion finds the most recent insulin date across
 * bolus, extended bolus and manual insulin tables, ignoring future-dated rows.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.library.utilities.isExcludedFromCalculations
import com.garvelin.util.DateUtil
import java.sql.SQLException
import java.util.Collections
import java.util.Date

class InsulinDataSource @Throws(SQLException::class) constructor(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKInsulinEntry>(databaseHelper, maxCacheCapacity) {

    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKInsulinEntry> {
        val entries = mutableListOf<GKInsulinEntry>()
        // Read once, so every query below uses the same upper bound.
        val endDate = endDate

        //bolus
        entries.addAll(databaseHelper.bolusDao.queryBuilder()
            .orderBy("pumpTimestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("pumpTimestamp", startDate)
            .and().le("pumpTimestamp", endDate).query())

        //extended bolus
        entries.addAll(databaseHelper.extendedBolusDao.queryBuilder()
            .orderBy("pumpTimestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("pumpTimestamp", startDate)
            .and().le("pumpTimestamp", endDate).query())

        //daily insulin summary
        val dailyInsulinSumaries = databaseHelper.dailyInsulinSummariesDao.queryBuilder()
            .orderBy("pumpTimestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("pumpTimestamp", startDate)
            .and().le("pumpTimestamp", endDate).query()

        // filterOnePerDayLatest is an extension defined inside UserStatsUtility, so `with` is
        // needed to bring it into scope.
        val dailyInsulinSummariesFiltered = with(UserStatsUtility) { dailyInsulinSumaries.filterOnePerDayLatest() }

        entries.addAll(dailyInsulinSummariesFiltered)

        //injectables
        val medsQuery = databaseHelper.injectableMedicationDao.queryBuilder()
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate)

        // The medication query has no orderBy of its own; ordering by timestamp ascending is
        // passed to queryMedications instead. Only GKInsulin items are tested for exclusion, and
        // other injectable types always pass.
        entries.addAll(databaseHelper.queryMedications("timestamp", true, medsQuery)
            .filter { !(it is GKInsulin && it.isExcludedFromCalculations(databaseHelper.context)) })

        // The list is not re-sorted, so it is ordered by timestamp only within each of the four
        // source groups.
        return entries
    }

    companion object {
        @JvmStatic
        fun getLatestEntryDate(context: Context): Date {
            // Passing false makes each query sort descending and seeds the defaults with the
            // distant past, so a table with no rows cannot win the max.
            return getEarliestOrLatestEntryDate(context, false)
        }

        private fun getEarliestOrLatestEntryDate(context: Context, earliest: Boolean): Date {
            try {
                val helper = DatabaseHelper.getHelper(context)
                val currentDate = DateUtil.nowGMT

                // Each default is the value that loses the final min or max, so a table with no
                // matching rows has no effect on the result unless every table is empty.
                var latestBolusDate =
                    if (earliest) currentDate else DateUtil.distantPastDate
                var latestExtendedBolusDate =
                    if (earliest) currentDate else DateUtil.distantPastDate
                var latestManualInjectableDate =
                    if (earliest) currentDate else DateUtil.distantPastDate

                //bolus
                val latestBolusEntries = helper.bolusDao.queryBuilder()
                    .orderBy("pumpTimestamp", earliest)
                    .limit(1L)
                    .where().eq("softDeleted", false)
                    .and().le("pumpTimestamp", currentDate).query()
                if (latestBolusEntries.isNotEmpty()) {
                    latestBolusDate = latestBolusEntries[0].pumpTimestamp
                }

                //extended bolus
                val latestExtendedBolusEntries = helper.extendedBolusDao.queryBuilder()
                    .orderBy("pumpTimestamp", earliest)
                    .limit(1L)
                    .where().eq("softDeleted", false)
                    .and().le("pumpTimestamp", currentDate).query()
                if (latestExtendedBolusEntries.isNotEmpty()) {
                    latestExtendedBolusDate = latestExtendedBolusEntries[0].pumpTimestamp
                }

                //manual injectable
                val latestInsulinEntries = helper.insulinDao.queryBuilder()
                    .orderBy("timestamp", earliest)
                    .limit(1L)
                    .where().eq("softDeleted", false)
                    .and().eq("incomplete", false)
                    .and().le("timestamp", currentDate).query()
                if (latestInsulinEntries.isNotEmpty()) {
                    // Manual insulin is compared by timestampGMT, while the other two tables use
                    // pumpTimestamp.
                    latestManualInjectableDate =
                        latestInsulinEntries[0].timestampGMT
                }
                val allDates = listOf(latestBolusDate, latestExtendedBolusDate, latestManualInjectableDate)
                // Example for latest: bolus on day 10, no extended bolus (distant past), manual
                // insulin on day 12 gives day 12. If all three tables are empty, the distant-past
                // default is returned.
                return if (earliest) Collections.min(allDates) else Collections.max(allDates)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            // Reached only after an SQLException, falling back to the current time; other
            // exceptions propagate to the caller.
            return Date()
        }
    }
}
