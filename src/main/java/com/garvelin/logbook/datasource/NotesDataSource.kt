/*
 * Loads notes for the current time window of the base data source. One query returns the notes
 * that are not soft-deleted and whose timestamp lies between startDate and endDate, with both ends
 * included, sorted oldest first.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKNote

class NotesDataSource(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKNote>(databaseHelper, maxCacheCapacity) {
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKNote> {
        val result = mutableListOf<GKNote>()

        val intervalStartTime = startDate
        val intervalEndTime = endDate

        // When no rows match, the returned list is empty rather than an error.
        result += databaseHelper.noteDao.queryBuilder()
            .orderBy("timestamp", true)
            .where()
            .eq("softDeleted", false)
            .and().ge("timestamp", intervalStartTime)
            .and().le("timestamp", intervalEndTime)
            .query()

        return result
    }
}
