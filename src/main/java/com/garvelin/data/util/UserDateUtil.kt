/*
 * Reads a user's last sync dates, either from the user's sync timestamps or from the local
 * database tables of pump records, CGM values and meter readings, and derives dates such as the
 * end of today or a past day's breakfast hour. Database lookups catch only SQLException, log it
 * and fall back to null or the current time. A null context throws before that catch can help.
 */
package com.garvelin.data.util

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import java.sql.SQLException
import java.util.Calendar
import java.util.Date

object UserDateUtil {
    /**
     * A null user gives null. isEgv selects the CGM-or-pump date; otherwise the BG-or-pump date is
     * used.
     */
    @JvmStatic
    fun getLastSyncDate(user: GKUser?, isEgv: Boolean): Date? {
        var lastSyncDate: Date? = null
        if (user != null) {
            lastSyncDate =
                if (isEgv) user.lastSyncTimestamps.latestCgmOrPumpDate
                else user.lastSyncTimestamps.bgOrPumpDate
        }

        return lastSyncDate
    }

    @JvmStatic
    fun getLastSyncDateOrEndOfToday(user: GKUser?, isEgv: Boolean): Date? {
        var lastSyncDate = getLastSyncDate(user, isEgv)
        // With no sync date, the end of the current GMT day is used.
        if (lastSyncDate == null) {
            lastSyncDate = DateUtil.getEndOfDayGMT(DateUtil.nowGMT)
        }
        return lastSyncDate
    }

    @JvmStatic
    fun getDateOfDaysAgoBreakfastGMT(days: Int, preferences: GKPreferences): Date? {
        // gets the breakfast hour of the day in GMT
        val calendar = DateUtil.getCalendarOfDaysAgoGMT(days)
        // breakfastBegin is divided by 3600 with integer division, so 27000 gives hour 7 and any
        // part of an hour is dropped. Only the hour field is changed.
        val breakfastHour = preferences.breakfastBegin / 3600
        calendar.set(Calendar.HOUR_OF_DAY, breakfastHour)

        return calendar.time
    }

    /**
     * Get the last sync Date of the most recent Medtronic pump record
     */
    @JvmStatic
    fun getMostRecentCarelinkSyncDate(context: Context?): Date? {
        try {
            val databaseHelper = DatabaseHelper.getHelper(context!!)
            // Rows are sorted by pumpTimestamp descending, so queryForFirst yields the newest
            // record whose brand matches medtronic. A record with a null lastSyncTimestamp falls
            // through to null.
            val query = databaseHelper.pumpDao.queryBuilder().orderBy(
                "pumpTimestamp",
                false
            ).where().like("brand", "medtronic").prepare()

            val obj = databaseHelper.pumpDao.queryForFirst(query)
            if (obj?.lastSyncTimestamp != null) {
                return obj.lastSyncTimestamp
            }
        } catch (e: SQLException) {
            Logging.getLoggerForThisClass().e("Error updating last sync text", e)
        }

        return null
    }

    @JvmStatic
    fun getMostRecentEgvSyncDate(context: Context?): Date? {
        try {
            val databaseHelper = DatabaseHelper.getHelper(context!!)
            val query = databaseHelper.egvDao.queryBuilder().orderBy(
                "syncTimestamp",
                false
            ).prepare()
            val egv = databaseHelper.egvDao.queryForFirst(query)
            if (egv != null) {
                // The row is the newest by syncTimestamp, and its stored string is parsed as ISO
                // 8601 GMT.
                return DateUtil.parseDateFromISO8601GmtString(egv.syncTimestamp)
            }
        } catch (e: SQLException) {
            Logging.getLoggerForThisClass().e("Error getting mostRecentEgvSyncDate", e)
        }

        // falls back to now when nothing was found or the query failed
        return Date()
    }

    @JvmStatic
    fun getMostRecentReadingSyncDate(context: Context?): Date? {
        try {
            val databaseHelper = DatabaseHelper.getHelper(context!!)
            // Rows are ordered by timestamp, but the returned date comes from that row's
            // syncTimestamp.
            val query = databaseHelper.readingDao.queryBuilder().orderBy(
                "timestamp",
                false
            ).prepare()
            val reading = databaseHelper.readingDao.queryForFirst(query)
            if (reading != null) {
                return DateUtil.parseDateFromISO8601GmtString(reading.syncTimestamp)
            }
        } catch (e: SQLException) {
            Logging.getLoggerForThisClass().e("Error getting mostRecentReadingSyncDate", e)
        }

        // falls back to now when nothing was found or the query failed
        return Date()
    }

    /**
     * Get the Date of the most recent datapoint synced, directly from the database
     */
    @JvmStatic
    fun getMostRecentSyncDate(context: Context, user: GKUser?): Date {
        try {
            val databaseHelper = DatabaseHelper.getHelper(context)

            // Each raw query returns max() as a string in the first cell of the first row, or null
            // when the table is empty.
            val latestMeterReadingSyncDate =
                databaseHelper.readingDao.queryRaw("select max(syncTimestamp) from meterreadings").results[0][0]
            val latestEgvSyncDate =
                databaseHelper.egvDao.queryRaw("select max(syncTimestamp) from egv").results[0][0]
            val latestPumpSyncDate =
                databaseHelper.dailyInsulinSummariesDao.queryRaw("select max(pumpTimestamp) from dailyInsulinSummaries").results[0][0]
            val latestPumpDate =
                if (latestPumpSyncDate == null) null else Date(latestPumpSyncDate.toLong())
            // Now is returned only when all three tables are empty. The user's latest timestamp is
            // not consulted in that case.
            if (latestMeterReadingSyncDate == null && latestEgvSyncDate == null && latestPumpDate == null) {
                return Date()
            } else {
                // collect the sync dates of meter readings, CGM and pump data
                val syncDates = ArrayList<Date>()
                if (latestMeterReadingSyncDate != null) {
                    val meterSyncDate = DateUtil.parseDateFromISO8601GmtString(latestMeterReadingSyncDate)
                    // A null parse result is skipped.
                    if (meterSyncDate != null) {
                        syncDates.add(meterSyncDate)
                    }
                }
                if (latestEgvSyncDate != null) {
                    val egvSyncDate = DateUtil.parseDateFromISO8601GmtString(latestEgvSyncDate)
                    if (egvSyncDate != null) {
                        syncDates.add(egvSyncDate)
                    }
                }
                if (latestPumpDate != null) {
                    syncDates.add(latestPumpDate)
                }

                if (user?.lastSyncTimestamps != null) {
                    syncDates.add(user.lastSyncTimestamps.latest)
                }

                // An ascending sort puts the newest date last. For example, meter 10:00, CGM 11:30
                // and pump 09:00 return 11:30.
                syncDates.sort()

                // get the newest time stamp
                return syncDates[syncDates.size - 1]
            }
        } catch (e: SQLException) {
            // A SQL error returns now, the same as empty tables.
            Logging.getLoggerForThisClass().e("Error updating last sync text", e)
            return Date()
        }
    }

    @JvmStatic
    fun hasSyncedToday(user: GKUser?, isEgv: Boolean): Boolean {
        var isSyncingToday = false
        val date = getLastSyncDate(user, isEgv)
        if (date == null) {
            isSyncingToday = false

        } else {
            // Compares the last sync date with the current GMT time using isSameDay. A null date
            // means false.
            isSyncingToday = DateUtil.isSameDay(date, DateUtil.nowGMT)
        }
        return isSyncingToday
    }
}
