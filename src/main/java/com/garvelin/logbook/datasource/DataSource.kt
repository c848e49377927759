package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.library.utilities.TimeRange
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import java.util.Date
import java.util.LinkedList
import kotlin.math.abs

/**
 * Base class for data sources that page through time periods and cache the fetched data.
 */

abstract class DataSource<T> {
    protected var currentCacheIndex: Int = 0
    var data: List<T> = mutableListOf()
        protected set

    protected lateinit var startDate: Date

    /**
     * Derived from the start, e.g. a start at midnight with an interval of 86400000 ms ends at the
     * next midnight.
     */
    protected val endDate: Date
        get() = DateUtil.getDateOffset(startDate, intervalLengthMillis)

    protected lateinit var databaseHelper: GarvelinDatabaseHelper
    protected lateinit var cache: LinkedList<List<T>>
    protected val maxCacheCapacity: Int
    protected var intervalLengthMillis: Long = 0

    constructor(databaseHelper: GarvelinDatabaseHelper, maxCacheCapacity: Int) {
        this.databaseHelper = databaseHelper
        this.maxCacheCapacity = maxCacheCapacity
    }

    protected constructor() {
        // Leaves databaseHelper unset; reading it before a subclass assigns it throws
        // UninitializedPropertyAccessException.
        maxCacheCapacity = 1
    }

    /**
     * Reloads the whole datasource with a new time period.
     * @param startDate The starting date of the period.
     * @param intervalLengthMillis The size of the time interval to cover.
     */
    suspend fun reload(startDate: Date, intervalLengthMillis: Long) {
        this.startDate = startDate
        this.intervalLengthMillis = intervalLengthMillis
        // Resetting sets the index to -1, and it only becomes 0 after the first period has been
        // fetched and added.
        resetCache()
        fetchNewData(true)
        currentCacheIndex = 0
    }

    /**
     * This T is separate from the class's T, so a wrong type at the call site fails only when
     * elements are read.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> nextData(): List<T> {
        return getDataWithOffset(1) as List<T>
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> previousData(): List<T> {
        return getDataWithOffset(-1) as List<T>
    }

    /**
     * Moves the cache by one time period and returns the new data.
     * @param offset 1 to move forwards, -1 to move backwards.
     * @return List of T objects.
     */
    protected suspend fun getDataWithOffset(offset: Int): List<T> {
        // Only single steps are allowed, because the start date moves by exactly one interval per
        // call.
        if (abs(offset) != 1) {
            throw IllegalArgumentException("Offset must be 1 or -1!")
        }

        currentCacheIndex += offset
        //Change our startDate
        startDate = DateUtil.getDateOffset(startDate, offset * intervalLengthMillis)
        if (currentCacheIndex >= cache.size) {
            //Going forwards, fetch the last new Data
            fetchNewData(false)
            // Drops the oldest period so the list grows by no more than one entry per step.
            if (cache.size > maxCacheCapacity) {
                cache.pollFirst()
                currentCacheIndex--
            }
        } else if (currentCacheIndex < 0) {
            //Going backwards, fetched the new first data
            fetchNewData(true)
            currentCacheIndex = 0
            if (cache.size > maxCacheCapacity) {
                cache.pollLast()
            }
        } else {
            data = cache[currentCacheIndex]
        }
        return data
    }

    private suspend fun fetchNewData(first: Boolean) {
        data = fetchDataForCurrentTimePeriod()
        if (first) {
            cache.addFirst(data)
        } else {
            cache.addLast(data)
        }
    }

    protected abstract suspend fun fetchDataForCurrentTimePeriod(): List<T>

    protected fun resetCache() {
        cache = LinkedList()
        currentCacheIndex = -1
    }

    fun getDataAsGKObjectList(): List<GKObject> {
        // Throws ClassCastException if T is not a GKObject subtype.
        return data.map { it as GKObject }
    }

    protected val timeRange: TimeRange
        get() = TimeRange(startDate, endDate)

    companion object {
        protected val logger: Logging = Logging.getLoggerForThisClass()
    }
}
