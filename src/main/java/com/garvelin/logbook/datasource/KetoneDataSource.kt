/*
 * Loads the ketone entries that are not soft-deleted and whose timestamp lies in the current
 * startDate..endDate window.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKKetone
import java.sql.SQLException

class KetoneDataSource @Throws(SQLException::class) constructor(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKKetone>(databaseHelper, maxCacheCapacity) {

    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKKetone> {
        val entries = mutableListOf<GKKetone>()
        val endDate = endDate

        // Both bounds are inclusive (ge/le), and the query's ascending timestamp order is returned
        // unchanged.
        entries.addAll(databaseHelper.ketoneDao.queryBuilder()
            .orderBy("timestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate).query())

        return entries
    }
}
