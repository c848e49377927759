/*
 * Gathers the oral, injectable and other medication entries for the current period, each read from
 * its own DAO with soft-deleted rows skipped and inclusive timestamp bounds.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.meds.GKMedication
import java.sql.SQLException

class MedicationDataSource @Throws(SQLException::class) constructor(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKMedication>(databaseHelper, maxCacheCapacity) {

    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKMedication> {
        val entries = mutableListOf<GKMedication>()
        val endDate = endDate

        val oral = databaseHelper.oralMedicationDao.queryBuilder()
            .orderBy("timestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate).query()

        val injectable = databaseHelper.injectableMedicationDao.queryBuilder()
            .orderBy("timestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate).query()

        val other = databaseHelper.otherMedicationDao.queryBuilder()
            .orderBy("timestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate).query()

        // Each query sorts only its own table. The result is concatenated as oral, then
        // injectable, then other, and is not re-sorted, so timestamps ascend only within each
        // group.
        entries.addAll(oral)
        entries.addAll(injectable)
        entries.addAll(other)
        return entries
    }
}
