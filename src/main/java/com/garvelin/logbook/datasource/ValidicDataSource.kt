/*
 * Collects Validic records for the current time window of the base data source from four tables:
 * biometric measurements, fitness, weight and routine. Each table is queried the same way, leaving
 * out soft-deleted rows and keeping timestamps from startDate to endDate with both ends included.
 * The four results are joined in that fixed table order, so the list is sorted by timestamp only
 * within each group and not across groups.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.validic.GKValidicObject

class ValidicDataSource(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : DataSource<GKValidicObject>(databaseHelper, maxCacheCapacity) {
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKValidicObject> {
        val result = mutableListOf<GKValidicObject>()

        val intervalStartTime = startDate
        // this@ValidicDataSource refers to the same inherited endDate that a plain reference
        // would.
        val intervalEndTime = this@ValidicDataSource.endDate

        val validicBiometrics = databaseHelper.validicBiometricMeasurementDao.queryBuilder()
                .orderBy("timestamp", true)
                .where()
                .eq("softDeleted", false)
                .and().ge("timestamp", intervalStartTime)
                .and().le("timestamp", intervalEndTime)
                .query()

        val validicFitness = databaseHelper.validicFitnessDao.queryBuilder()
                .orderBy("timestamp", true)
                .where()
                .eq("softDeleted", false)
                .and().ge("timestamp", intervalStartTime)
                .and().le("timestamp", intervalEndTime)
                .query()


        val validicWeight = databaseHelper.validicWeightDao.queryBuilder()
                .orderBy("timestamp", true)
                .where()
                .eq("softDeleted", false)
                .and().ge("timestamp", intervalStartTime)
                .and().le("timestamp", intervalEndTime)
                .query()


        val validicRoutine = databaseHelper.validicRoutineDao.queryBuilder()
                .orderBy("timestamp", true)
                .where()
                .eq("softDeleted", false)
                .and().ge("timestamp", intervalStartTime)
                .and().le("timestamp", intervalEndTime)
                .query()

        // Example: a fitness row at 08:00 still comes after a biometric row at 21:00 in the
        // returned list.
        result += validicBiometrics
        result += validicFitness
        result += validicWeight
        result += validicRoutine
        return result
    }
}
