/*
 * Base class for data sources of reading entries. It adds in-place replacement of a cached entry
 * by guid, and two flags that record whether CGM or meter data is present. The flags are
 * protected, so only this class and its subclasses can change them, and outside code reads them
 * through hasCgmData() and hasBgData(). The companion finds the newest reading time across three
 * tables, using only readings that are not soft-deleted and are not in the future.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.util.DateUtil
import java.sql.SQLException
import java.util.Collections
import java.util.Date

abstract class ReadingDataSource(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKReadingEntry>(databaseHelper, maxCacheCapacity) {

    /**
     * Neither flag is ever assigned in this class, so each stays false unless a subclass sets it.
     */
    protected var hasCgmData = false
    protected var hasBgData = false

    /**
     * Replaces the first cached entry whose guid equals the guid of newEntry, keeping its position
     * in the list. Nothing happens when newEntry is not a GKObject or when no entry matches, and
     * cached entries that are not GKObject are skipped. The loop stops at the first match, so a
     * later entry with the same guid is left unchanged.
     */
    fun updateObject(newEntry: GKReadingEntry) {

        if (newEntry is GKObject) {
            val objectToUpdate: GKObject = newEntry
            for (i in data.indices) {
                if (data[i] is GKObject) {
                    val objectToCheck: GKObject = data[i] as GKObject
                    if (objectToCheck.guid == objectToUpdate.guid) {
                        (data as MutableList<GKReadingEntry>)[i] = newEntry
                        break
                    }
                }
            }
        }
    }

    fun hasCgmData() : Boolean {
        return hasCgmData
    }

    fun hasBgData() : Boolean {
        return hasBgData
    }

    companion object {
        /**
         * JvmStatic lets Java callers write ReadingDataSource.getLatestEntryDate without going
         * through Companion.
         */
        @JvmStatic
        fun getLatestEntryDate(context: Context): Date {
            return getEarliestOrLatestEntryDate(context, false)
        }

        // Earliest or latest timestamp across CGM, meter and pump readings, capped at now
        private fun getEarliestOrLatestEntryDate(context: Context, earliest: Boolean): Date {
            // A SQLException from any of the three queries is printed, and the current time from
            // Date() is returned instead.
            return try {
                val databaseHelper = DatabaseHelper.getHelper(context)

                val now = DateUtil.nowGMT
                var egvDate: Date
                var bgDate: Date
                var pumpReadingDate: Date

                // The starting values make an empty table lose the comparison: now when searching
                // for the minimum, the distant past when searching for the maximum. With no rows
                // in any table, latest mode returns the distant past.
                if (earliest) {
                    egvDate = now
                    bgDate = now
                    pumpReadingDate = now
                } else {
                    egvDate = DateUtil.distantPastDate
                    bgDate = DateUtil.distantPastDate
                    pumpReadingDate = DateUtil.distantPastDate
                }

                // Each query sorts on its own time column, ascending when earliest is true and
                // descending otherwise. It keeps one row that is not soft-deleted and is at or
                // before now, so future-dated rows are ignored.
                val egvs = databaseHelper.egvDao.queryBuilder()
                    .orderBy("displayTime", earliest)
                    .limit(1)
                    .where()
                    .eq("softDeleted", false)
                    .and().le("displayTime", now)
                    .query()

                if (!egvs.isEmpty()) egvDate = egvs[0].displayTime
                val bgs = databaseHelper.readingDao.queryBuilder()
                    .orderBy("timestamp", earliest)
                    .limit(1)
                    .where()
                    .eq("softDeleted", false)
                    .and().le("timestamp", now)
                    .query()
                if (!bgs.isEmpty()) bgDate = bgs[0].timestampGMT

                val pumpReadings = databaseHelper.pumpReadingDao.queryBuilder()
                    .orderBy("pumpTimestamp", earliest)
                    .limit(1)
                    .where()
                    .eq("softDeleted", false)
                    .and().le("pumpTimestamp", now)
                    .query()
                if (!pumpReadings.isEmpty()) pumpReadingDate = pumpReadings[0].pumpTimestamp

                // Example in latest mode: CGM at 10:05, meter at 09:50 and an empty pump table
                // (distant past) give 10:05.
                if (earliest) {
                    Collections.min(
                        listOf(
                            egvDate,
                            bgDate,
                            pumpReadingDate
                        )
                    )
                } else {
                    Collections.max(
                        listOf(
                            egvDate,
                            bgDate,
                            pumpReadingDate
                        )
                    )
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                Date()
            }
        }
    }
}
