/*
 * Loads the current period's non-deleted exercises from the database, in ascending timestamp
 * order.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKExercise

class ExerciseDataSource(databaseHelper: GarvelinDatabaseHelper, maxCacheCapacity: Int) : DataSource<GKExercise>(databaseHelper, maxCacheCapacity) {

    override suspend fun fetchDataForCurrentTimePeriod(): List<GKExercise> {
        val exerciseList: MutableList<GKExercise> = mutableListOf()
        // Both bounds are inclusive, and the next period starts at this endDate, so an exercise
        // stamped exactly there appears in both periods.
        exerciseList.addAll(this.databaseHelper.exerciseDao.queryBuilder().orderBy("timestamp", true).where().eq("softDeleted", false).and().ge("timestamp", startDate).and().le("timestamp", endDate).query())
        return exerciseList
    }
}
