/*
 * Loads the readings for the current time period from one of two sources, chosen by the glucose
 * data source preference. For "bg", meter and pump readings come from the database and set
 * hasBgData. Otherwise, glucose values come through the shared OnDemandFetchManager cache and set
 * hasCgmData. Either way the collected readings are sorted by timestamp before being returned.
 */
package com.garvelin.logbook.datasource

import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.library.datasource.OnDemandFetchManager
import com.garvelin.library.datasource.OnDemandFetchManager.DataHolder
import com.garvelin.library.datasource.OnDemandFetchManager.FetchStatus
import com.garvelin.logbook.application.MyApplication
import kotlinx.coroutines.sync.withLock

class WeeklyReadingDataSource(databaseHelper: GarvelinDatabaseHelper, maxCacheCapacity: Int) : ReadingDataSource(databaseHelper, maxCacheCapacity) {

	override suspend fun fetchDataForCurrentTimePeriod(): List<GKReadingEntry> {
		val readings = mutableListOf<GKReadingEntry>()
		val startDate = startDate
		val endDate = endDate

		if (AppPreferences.getGlucoseDataSource(MyApplication.application) == "bg") {
			// Both queries include the start and end bounds and leave out soft-deleted rows.
			val meterValues = databaseHelper.readingDao.queryBuilder().orderBy("timestamp", true).where().eq("softDeleted", false)
				.and().ge("timestamp", startDate).and().le("timestamp", endDate).query()
			readings.addAll(meterValues)

			val pumpReadings = databaseHelper.pumpReadingDao.queryBuilder().orderBy("pumpTimestamp", true).where().eq("softDeleted", false)
				.and().ge("pumpTimestamp", startDate).and().le("pumpTimestamp", endDate).query()
			readings.addAll(pumpReadings)

			val manualBgValues = pumpReadings.filter { it.type != GKPumpReading.Type.MANUAL }
			// This is true when there are meter values or any pump reading whose type is not
			// MANUAL.
			hasBgData = meterValues.isNotEmpty() || manualBgValues.isNotEmpty()
		} else {
			val context = databaseHelper.context
			val timeRange = timeRange
			// The mutex is held for the whole cache lookup, so two coroutines cannot each create a
			// holder for the same range and type.
			val egvs: List<GKEgv> = OnDemandFetchManager.mutex.withLock {
				OnDemandFetchManager.pruneCache()
				// One holder per data type is cached for each time range
				var holdersByType = OnDemandFetchManager.cache[timeRange]
				if (holdersByType == null) {
					holdersByType = LinkedHashMap()
					OnDemandFetchManager.cache[timeRange] = holdersByType
				}
				@Suppress("UNCHECKED_CAST")
				var holder = holdersByType[GKEgv::class.java] as? DataHolder<GKEgv>
				if (holder == null) {
					holder = DataHolder()
					holdersByType[GKEgv::class.java] = holder
				}
				// The DB status decides the source: first try the DB, then other caches, then the
				// server; once the DB has supplied data it is read again on every call.
				when (holder.dbStatus) {
					FetchStatus.NOT_ATTEMPTED -> {
						val fromDb = OnDemandFetchManager.readFromDb(context, timeRange, GKEgv::class.java)
						if (fromDb.isEmpty()) {
							holder.dbStatus = FetchStatus.UNAVAILABLE
							OnDemandFetchManager.lookUpOtherCaches(timeRange, holder, GKEgv::class.java)
							if (holder.serverStatus == FetchStatus.NOT_ATTEMPTED) {
								OnDemandFetchManager.fetchFromServer(context, timeRange, holder, GKEgv::class.java)
							} else {
								holder.data
							}
						} else {
							holder.dbStatus = FetchStatus.FETCHED
							fromDb
						}
					}
					FetchStatus.FETCHED -> OnDemandFetchManager.readFromDb(context, timeRange, GKEgv::class.java)
					FetchStatus.UNAVAILABLE -> OnDemandFetchManager.fetchFromServer(context, timeRange, holder, GKEgv::class.java)
				}
			}
			readings.addAll(egvs)
			hasCgmData = egvs.isNotEmpty()
		}
		// The meter and pump lists are each ordered separately, so after they are combined they
		// need one shared sort.
		readings.sortWith { gkReadingEntry1, gkReadingEntry2 -> gkReadingEntry1.timestamp.compareTo(gkReadingEntry2.timestamp) }

		return readings
	}

}
