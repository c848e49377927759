/*
 * Supplies a time range's data presence breakdown and the first data date from server tasks,
 * caching each for 600000 ms (ten minutes). Fetched ranges are merged into the cached breakdown,
 * so it grows over calls.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.library.models.DataPresenceBreakdown
import com.garvelin.library.servertasks.v3.GetDataPresenceTask
import com.garvelin.library.servertasks.v3.GetFirstDateTask
import com.garvelin.library.utilities.TimeRange
import com.garvelin.library.utilities.delegates.Expirable
import com.garvelin.networking.retrofit2.executeHandledWithRethrow
import com.garvelin.util.DateUtil
import com.garvelin.util.exception.NetworkUnavailableException
import java.net.UnknownHostException
import java.util.Date

class DataPresenceDataSource(private val context: Context) {

    companion object {
        private const val EXPIRATION_PERIOD = 600000L
    }

    /** Caching of the first data date and the data presence breakdown; both expire after [EXPIRATION_PERIOD] ms. */
    private var firstData: Date? by Expirable(EXPIRATION_PERIOD)
    private var breakdown: DataPresenceBreakdown? by Expirable(EXPIRATION_PERIOD)

    suspend fun getDataPresenceBreakdown(timeRange: TimeRange): DataPresenceBreakdown {
        val cached = breakdown

        // This is a hit only when the cached breakdown contains the whole range; a range that is
        // only partly covered is fetched in full.
        if (cached != null && cached.contains(timeRange))
            return cached

        // Parts that overlap with the cache will be fetched unnecessarily.
        val presence = GetDataPresenceTask(context).executeHandledWithRethrow(
            DataPresenceBreakdown.EMPTY,
            arrayOf(NetworkUnavailableException::class.java, UnknownHostException::class.java),
            timeRange.startDate, timeRange.endDate
        )

        // The property is read again after the suspending fetch, with EMPTY as the base if nothing
        // is cached. The result is the new range plus any earlier ranges still held.
        val result = (breakdown ?: DataPresenceBreakdown.EMPTY) + presence
        breakdown = result

        return result
    }

    suspend fun getFirstDataDate(): Date {
        val cached = firstData
        if (cached != null)
            return cached

        // Only NetworkUnavailableException reaches the caller. Any other failure, including a null
        // result failing the !! below, returns the current local time without caching it.
        return try {
            firstData = GetFirstDateTask(context).execute() as Date?
            firstData!!
        } catch (ex: NetworkUnavailableException) {
            throw ex
        } catch (ex: Exception) {
            DateUtil.nowLocal
        }
    }
}
