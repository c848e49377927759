/*
 * Gathers carb-bearing records for the inherited time window from four tables and returns them as
 * one list of GKCarbEntry, skipping soft-deleted rows.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKCarbEntry
import java.sql.SQLException

class CarbsDataSource @Throws(SQLException::class) constructor(databaseHelper: GarvelinDatabaseHelper, maxCacheCapacity: Int) :
    DataSource<GKCarbEntry>(databaseHelper, maxCacheCapacity) {

    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKCarbEntry> {
        val result = arrayListOf<GKCarbEntry>()
        val periodEnd = endDate
        // Only the two bolus tables are filtered on carbsInput greater than zero; food and CGM
        // carb rows are taken whenever they fall in the window.
        val boluses = databaseHelper.bolusDao
            .queryBuilder().orderBy("pumpTimestamp", true).where()
            .eq("softDeleted", false).and()
            .ge("pumpTimestamp", startDate).and()
            .le("pumpTimestamp", periodEnd).and()
            .gt("carbsInput", 0).query()

        val extendedBoluses = databaseHelper.extendedBolusDao
            .queryBuilder().orderBy("pumpTimestamp", true).where()
            .eq("softDeleted", false).and()
            .ge("pumpTimestamp", startDate).and()
            .le("pumpTimestamp", periodEnd).and()
            .gt("carbsInput", 0).query()

        // Food and CGM rows are bounded on their own time columns, timestamp and eventTime, rather
        // than pumpTimestamp.
        val foods = databaseHelper.foodDao
            .queryBuilder().orderBy("timestamp", true).where()
            .eq("softDeleted", false).and()
            .ge("timestamp", startDate).and()
            .le("timestamp", periodEnd).query()

        val cgmCarbs = databaseHelper.cgmCarbsDao
            .queryBuilder().orderBy("eventTime", true).where()
            .eq("softDeleted", false).and()
            .ge("eventTime", startDate).and()
            .le("eventTime", periodEnd).query()

        // Appended in a fixed order (bolus, extended bolus, food, CGM), so each block is sorted on
        // its own column but the whole list is not sorted by time.
        result.addAll(boluses)
        result.addAll(extendedBoluses)
        result.addAll(foods)
        result.addAll(cgmCarbs)

        // With no matches the list is empty.
        return result
    }
}
