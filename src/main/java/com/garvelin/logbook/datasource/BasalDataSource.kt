/*
 * Loads basal records for the inherited time window from three separate tables (scheduled, suspend
 * and temporary), skipping soft-deleted rows. The companion finds the newest basal timestamp not
 * after now by taking the latest row from each table and keeping the maximum, with fallbacks when
 * a table is empty or the query fails.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.pumps.GKBasal
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal
import com.garvelin.util.DateUtil
import java.sql.SQLException
import java.util.Collections
import java.util.Date

class BasalDataSource @Throws(SQLException::class) constructor(databaseHelper: GarvelinDatabaseHelper, maxCacheCapacity: Int) :
    DataSource<GKBasal>(databaseHelper, maxCacheCapacity) {
    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKBasal> {
        val basalList = arrayListOf<GKBasal>()
        // The end date is read once so all three queries share the same upper bound; both bounds
        // are inclusive.
        val periodEnd = endDate
        basalList.addAll(
            databaseHelper.scheduledBasalDao.queryBuilder().orderBy("pumpTimestamp", true).where().eq("softDeleted", false)
                .and().ge("pumpTimestamp", startDate).and().le("pumpTimestamp", periodEnd).query()
        )
        basalList.addAll(
            databaseHelper.suspendBasalDao.queryBuilder().orderBy("pumpTimestamp", true).where().eq("softDeleted", false)
                .and().ge("pumpTimestamp", startDate).and().le("pumpTimestamp", periodEnd).query()
        )
        basalList.addAll(
            databaseHelper.temporaryBasalDao.queryBuilder().orderBy("pumpTimestamp", true).where().eq("softDeleted", false)
                .and().ge("pumpTimestamp", startDate).and().le("pumpTimestamp", periodEnd).query()
        )

        // Each table's rows are sorted by pumpTimestamp, but the list is three sorted runs
        // appended in turn, not one sorted sequence.
        return basalList
    }

    companion object {
        private fun getEarliestOrLatestEntryDate(context: Context, selectEarliest: Boolean): Date {
            return try {
                val dbHelper = DatabaseHelper.getHelper(context)
                val nowGMT: Date = DateUtil.nowGMT
                // For the earliest search each per-table date starts at now, so an empty table
                // cannot pull the minimum below real data; with all three tables empty the result
                // is now.
                var firstScheduledBasalDate: Date = nowGMT
                var firstSuspendBasalDate: Date = firstScheduledBasalDate
                var firstTemporaryBasalDate: Date = firstScheduledBasalDate

                //If we're looking for the latest available data, set starting dates to the past
                if (!selectEarliest) {
                    firstScheduledBasalDate = DateUtil.distantPastDate
                    firstSuspendBasalDate = DateUtil.distantPastDate
                    firstTemporaryBasalDate = DateUtil.distantPastDate
                }

                // Sorting ascending when selectEarliest is true and descending otherwise, then
                // limiting to one row, yields the oldest or the newest row at or before now.
                val scheduledBasals: List<GKScheduledBasal> = dbHelper.scheduledBasalDao.queryBuilder().orderBy(
                    "pumpTimestamp",
                    selectEarliest
                ).limit(1L).where().eq("softDeleted", false).and().le("pumpTimestamp", nowGMT)
                    .query()
                if (!scheduledBasals.isEmpty()) firstScheduledBasalDate = scheduledBasals[0].pumpTimestamp
                val suspendBasals: List<GKSuspendBasal> = dbHelper.suspendBasalDao.queryBuilder().orderBy(
                    "pumpTimestamp",
                    selectEarliest
                ).limit(1L).where().eq("softDeleted", false).and().le("pumpTimestamp", nowGMT)
                    .query()
                if (!suspendBasals.isEmpty()) firstSuspendBasalDate = suspendBasals[0].pumpTimestamp
                val temporaryBasals: List<GKTemporaryBasal> = dbHelper.temporaryBasalDao.queryBuilder().orderBy(
                    "pumpTimestamp",
                    selectEarliest
                ).limit(1L).where().eq("softDeleted", false).and().le("pumpTimestamp", nowGMT)
                    .query()
                if (!temporaryBasals.isEmpty()) firstTemporaryBasalDate = temporaryBasals[0].pumpTimestamp

                if (selectEarliest) {
                    Collections.min(
                        listOf(
                            firstScheduledBasalDate,
                            firstSuspendBasalDate,
                            firstTemporaryBasalDate
                        )
                    )
                } else {
                    // For example, a latest scheduled basal at 10:00, no suspend rows (distant
                    // past) and a latest temporary basal at 11:30 give 11:30; with all tables
                    // empty the distant past date is returned.
                    Collections.max(
                        listOf(
                            firstScheduledBasalDate,
                            firstSuspendBasalDate,
                            firstTemporaryBasalDate
                        )
                    )
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                // On a database error the current time is returned instead of a computed entry
                // date.
                Date()
            }
        }

        @JvmStatic
        fun getLatestEntryDate(context: Context): Date {
            // Only the latest variant is exposed; false makes the helper search newest-first.
            return getEarliestOrLatestEntryDate(context, false)
        }
    }

}
