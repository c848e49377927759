/*
 * Builds the time-sorted list of readings for the current period by combining EGVs, blood glucose
 * readings and pump readings. EGVs go through OnDemandFetchManager's shared cache, keyed by time
 * range and then by class, while its mutex is held. Each holder's database status decides whether
 * EGVs come from the local database or from the server. BG and pump readings come straight from
 * their DAOs, skipping soft-deleted rows. hasCgmData and hasBgData are set as side effects of each
 * fetch.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.library.datasource.OnDemandFetchManager
import com.garvelin.library.datasource.OnDemandFetchManager.FetchStatus
import kotlinx.coroutines.sync.withLock
import java.sql.SQLException
import java.util.Collections
import java.util.LinkedHashMap

class HistoryReadingDataSource @Throws(SQLException::class) constructor(
    databaseHelper: GarvelinDatabaseHelper,
    maxCacheCapacity: Int
) : ReadingDataSource(databaseHelper, maxCacheCapacity) {
    @Throws(SQLException::class)
    override suspend fun fetchDataForCurrentTimePeriod(): List<GKReadingEntry> {
        val entries = mutableListOf<GKReadingEntry>()
        // Read once, so both DAO queries below use the same upper bound even though EGV loading
        // suspends in between.
        val endDate = endDate

        //egv, from the local db or the server
        val context = databaseHelper.context
        val timeRange = timeRange
        // The whole lookup, create and fetch sequence runs under one lock, so two callers never
        // create duplicate holders or start the same fetch twice.
        val egvs = OnDemandFetchManager.mutex.withLock {
            OnDemandFetchManager.pruneCache()
            var cacheForRange = OnDemandFetchManager.cache[timeRange]
            if (cacheForRange == null) {
                cacheForRange = LinkedHashMap()
                OnDemandFetchManager.cache[timeRange] = cacheForRange
            }
            @Suppress("UNCHECKED_CAST")
            var holder = cacheForRange[GKEgv::class.java] as? OnDemandFetchManager.DataHolder<GKEgv>
            if (holder == null) {
                holder = OnDemandFetchManager.DataHolder()
                cacheForRange[GKEgv::class.java] = holder
            }
            // NOT_ATTEMPTED tries the database first. An empty result moves the holder to
            // UNAVAILABLE, so later calls go straight to the server branch. A non-empty result
            // moves it to FETCHED, so later calls re-read the database.
            when (holder.dbStatus) {
                FetchStatus.NOT_ATTEMPTED -> {
                    val fromDb = OnDemandFetchManager.readFromDb(context, timeRange, GKEgv::class.java)
                    if (fromDb.isEmpty()) {
                        holder.dbStatus = FetchStatus.UNAVAILABLE
                        OnDemandFetchManager.lookUpOtherCaches(timeRange, holder, GKEgv::class.java)
                        // If lookUpOtherCaches left the server status at anything other than
                        // NOT_ATTEMPTED, the holder's existing data is returned instead of a new
                        // server request.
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
                FetchStatus.UNAVAILABLE ->
                    OnDemandFetchManager.fetchFromServer(context, timeRange, holder, GKEgv::class.java)
            }
        }
        entries.addAll(egvs)
        // At this point entries holds only EGVs, so this flag reflects CGM data alone.
        hasCgmData = entries.isNotEmpty()

        //add bg readings
        val readingList = databaseHelper.readingDao.queryBuilder()
            .orderBy("timestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("timestamp", startDate)
            .and().le("timestamp", endDate).query()
        entries.addAll(readingList)

        //add pump readings
        val readingsList = databaseHelper.pumpReadingDao.queryBuilder()
            .orderBy("pumpTimestamp", true)
            .where().eq("softDeleted", false)
            .and().ge("pumpTimestamp", startDate)
            .and().le("pumpTimestamp", endDate).query()
        entries.addAll(readingsList)

        //this will be true when reading data is present, so device import (EGV) data will not count
        val pumpReadings = readingsList.filter { it.type != GKPumpReading.Type.MANUAL }
        // Pump readings of type MANUAL do not count towards hasBgData, although all pump readings
        // are still added to entries.
        hasBgData = readingList.isNotEmpty() || pumpReadings.isNotEmpty()

        // Collections.sort is stable, so entries with equal timestamps keep their insertion order:
        // EGVs, then BG readings, then pump readings.
        Collections.sort(entries) { entry, entry1 -> entry.timestamp.compareTo(entry1.timestamp) }
        return entries
    }
}
