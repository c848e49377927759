/*
 * Serves lists of model objects for a time range, trying the local database first and then the
 * server, and remembers per range and per class what each source returned. fetch holds the mutex,
 * prunes expired holders, gets or creates the holder, then picks a path from its dbStatus. When
 * the database has nothing, server data already held for an enclosing range is filtered and
 * reused; otherwise fetchFromServer runs and records status and data on the holder.
 * invalidateCache clears everything under the same mutex.
 */
package com.garvelin.library.datasource

import android.content.Context

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.library.servertasks.v3.GetEgvsTask
import com.garvelin.library.utilities.TimeRange
import com.garvelin.networking.retrofit2.SuspendTask
import com.garvelin.networking.retrofit2.executeHandled
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil
import com.garvelin.util.exception.NetworkUnavailableException

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OnDemandFetchManager {

    /**
     * FETCHED means a source returned a non-empty list, and UNAVAILABLE means it returned an empty
     * one.
     */
    enum class FetchStatus {
        NOT_ATTEMPTED,
        FETCHED,
        UNAVAILABLE
    }

    /**
     * timestamp is set when the holder is created and drives pruneCache. data holds only server
     * results, or ones filtered from another holder; database rows are never stored here.
     */
    data class DataHolder<T>(
        val timestamp: Long = System.currentTimeMillis(),
        var dbStatus: FetchStatus = FetchStatus.NOT_ATTEMPTED,
        var serverStatus: FetchStatus = FetchStatus.NOT_ATTEMPTED,
        var data: List<T> = listOf()
    )

    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private const val HOLDER_EXPIRATION = 10*60*1000L
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Keyed by range, then by model class. These members are public because the public inline
     * fetch reads them. lookUpOtherCaches and pruneCache expect the caller to hold mutex.
     */
    val cache = mutableMapOf<TimeRange, MutableMap<Class<*>, DataHolder<*>>>()
    val mutex = Mutex()

    /**
     * Matches the column choice in readFromDb: displayTime for GKEgv and timestampGMT otherwise.
     */
    private fun <T : GKObject?> timestampField(field: T, clazz: Class<T>): Date {
        return if (clazz == GKEgv::class.java) {
            (field as GKEgv).displayTime
        } else {
            (field as GKEvent).timestampGMT
        }
    }

    suspend inline fun <reified T: GKObject> fetch(context: Context, timeRange: TimeRange): List<T> {
        mutex.withLock {
            pruneCache()
            val cachedData = cache.getOrPut(timeRange) { mutableMapOf() }
                .getOrPut(T::class.java) {
                    DataHolder<T>()
                } as DataHolder<T>

            val data = when (cachedData.dbStatus) {
                FetchStatus.NOT_ATTEMPTED -> {
                    val dbData = readFromDb<T>(context, timeRange, T::class.java)
                    if (dbData.isNotEmpty()) {
                        cachedData.dbStatus = FetchStatus.FETCHED
                        dbData
                    } else {
                        cachedData.dbStatus = FetchStatus.UNAVAILABLE
                        // This can set serverStatus from an enclosing range. For example,
                        // 10:00–11:00 inside an already fetched 09:00–12:00 gets a filtered copy,
                        // and the server call is skipped.
                        lookUpOtherCaches(timeRange, cachedData, T::class.java)
                        if (cachedData.serverStatus == FetchStatus.NOT_ATTEMPTED) {
                            fetchFromServer(context, timeRange, cachedData, T::class.java)
                        } else {
                            cachedData.data
                        }
                    }
                }
                // Database results aren't cached, so they are read again each time and pick up
                // rows written since.
                FetchStatus.FETCHED -> readFromDb<T>(context, timeRange, T::class.java)
                // Once the server has been tried, this returns the held data or an empty list
                // without touching the network.
                FetchStatus.UNAVAILABLE -> fetchFromServer(context, timeRange, cachedData, T::class.java)
            }
            return data
        }
    }

    /**
     * Any exception, including the offline one, leaves serverStatus at NOT_ATTEMPTED, so a later
     * call retries. withLock in fetch releases the mutex as the exception passes.
     */
    suspend fun <T> fetchFromServer(context: Context, timeRange: TimeRange, holder: DataHolder<T>, clazz: Class<T>): List<T> {
        val serverData = when(holder.serverStatus) {
            FetchStatus.NOT_ATTEMPTED -> {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    getTask(context, clazz).executeHandled(
                        emptyList(),
                        timeRange.startDate,
                        timeRange.endDate
                    )
                } else {
                    throw NetworkUnavailableException()
                }
            }
            FetchStatus.FETCHED -> return holder.data as List<T>
            FetchStatus.UNAVAILABLE -> return emptyList()
        }

        // An empty reply marks the holder UNAVAILABLE, so the server isn't asked again for this
        // range and class until the holder is pruned.
        if (serverData.isEmpty()) {
            holder.serverStatus = FetchStatus.UNAVAILABLE
        } else {
            holder.serverStatus = FetchStatus.FETCHED
            holder.data = serverData
        }
        logger.e("Done server work with $timeRange $holder")
        return serverData
    }

    /**
     * Only GKEgv has a task; any other class makes fetch fail with IllegalArgumentException once
     * the database comes back empty.
     */
    fun <T> getTask(context: Context, clazz: Class<T>): SuspendTask<List<T>, Date> {
        return when (clazz) {
            GKEgv::class.java -> {
                GetEgvsTask(context) as SuspendTask<List<T>, Date>
            }
            else -> {
                throw IllegalArgumentException("Unable to fetch data on demand for type $clazz!")
            }
        }
    }

    fun invalidateCache() {
        // UNDISPATCHED runs the body on the caller's thread until it first suspends, so if the
        // mutex is free the clear happens before this returns.
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                cache.clear()
            }
        }
    }

    // Reuses server data already fetched for an enclosing time range, filtered down to this range.
    fun <T: GKObject?> lookUpOtherCaches(timeRange: TimeRange, holder: DataHolder<T>, clazz: Class<T>) {
        logger.e("Looking up other caches")
        // Keys come in insertion order, and the first enclosing holder whose server status is not
        // NOT_ATTEMPTED wins.
        for (superTimeRange in cache.keys) {
            if (timeRange.isWithin(superTimeRange)) {
                logger.e("Found super time range $superTimeRange for $timeRange")
                val otherHolder = cache[superTimeRange]?.get(clazz)
                // This also skips ranges whose holder for this class was pruned or never made.
                if (otherHolder is DataHolder<*>) {
                    logger.e("Found other holder with server status ${otherHolder.serverStatus}")
                    if (otherHolder.serverStatus == FetchStatus.NOT_ATTEMPTED) {
                        continue
                    }
                    holder.serverStatus = otherHolder.serverStatus
                    holder.data = (otherHolder.data as List<T>).filter { timeRange.contains(timestampField(it, clazz)) }
                    logger.e("Extracted ${holder.data.size} out of total ${otherHolder.data.size}")
                    break
                }
            }
        }
    }

    /**
     * Only inner entries are removed; a range whose holders all expired keeps an empty map. For
     * example, a holder 600001 ms old is dropped and rebuilt on the next fetch.
     */
    fun pruneCache() {
        val now = System.currentTimeMillis()
        for (cacheMap in cache.values) {
            val iterator = cacheMap.entries.iterator()
            while (iterator.hasNext()) {
                val age = now - iterator.next().value.timestamp
                if (age > HOLDER_EXPIRATION) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Soft-deleted rows are excluded, and the range is matched with SQL BETWEEN, which includes
     * both ends.
     */
    fun <T: GKObject> readFromDb(context: Context, timeRange: TimeRange, clazz: Class<T>): List<T> {
        val column = if (clazz == GKEgv::class.java) {
            "displayTime"
        } else {
            "timestamp"
        }
        return DatabaseHelper.getHelper(context).getDaoForClass(clazz).queryBuilder()
            .where()
            .eq("softDeleted", false)
            .and()
            .between(column, timeRange.startDate, timeRange.endDate)
            .query()
    }
}
