/*
 * Creates a reading data source: HistoryReadingDataSource when both data sources are shown,
 * WeeklyReadingDataSource otherwise. Before returning it, the factory calls reload with the given
 * start date and interval length.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import java.util.Date

object ReadingDataSourceFactory {

    suspend fun create(
        databaseHelper: GarvelinDatabaseHelper,
        showBothDataSources: Boolean,
        startDate: Date,
        intervalLengthMillis: Long,
        maxCacheCapacity: Int
    ): ReadingDataSource {

        val dataSource = if (showBothDataSources) HistoryReadingDataSource(databaseHelper, maxCacheCapacity)
        else WeeklyReadingDataSource(databaseHelper, maxCacheCapacity)
        dataSource.reload(startDate, intervalLengthMillis)
        return dataSource
    }
}
