/*
 * Requests a per-key data presence summary for a date range and splits the returned JSON into an
 * overall entry and the remaining entries. Each value is parsed with Gson into a DataPresence.
 * Under tests, mock data is returned without any request.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.models.DataPresence
import com.garvelin.library.models.DataPresenceBreakdown
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.SuspendTask
import com.garvelin.util.DateUtil
import com.garvelin.util.MockUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Date

class GetDataPresenceTask(context: Context) : BaseTask<GetDataPresenceTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java), SuspendTask<DataPresenceBreakdown, Date> {

    /**
     * params[0] is the range start and params[1] the end; fewer than two dates throws an index
     * exception before any request.
     */
    override suspend fun execute(vararg params: Date): DataPresenceBreakdown {
        if (MockUtil.isRunningTest()) return MockObjects.getDataPresenceBreakdown()

        val fromString = DateUtil.formatDateAsISO8601String(params[0])
        val toString = DateUtil.formatDateAsISO8601String(params[1])

        val jsonResult = service.get(fromString, toString)

        val gson = Gson()

        // A missing "overall" key gives a null element, so Gson returns null and the !! below
        // throws.
        val overall = gson.fromJson(jsonResult.get(OVERALL_JSON_NAME), DataPresence::class.java)
        // Every other top-level key becomes a map entry, e.g. {"overall":{..},"x":{..}} yields
        // presences {"x" → DataPresence} with overall kept apart.
        val presences = jsonResult.entrySet().filter { it.key != OVERALL_JSON_NAME }.map { it.key to gson.fromJson(it.value, DataPresence::class.java) }
                .toMap()

        return DataPresenceBreakdown(presences, overall!!)
    }

    interface Service {
        @GET(ENDPOINT)
        suspend fun get(@Query(PARAM_START_DATE) startDate: String, @Query(PARAM_END_DATE) endDate: String): JsonObject
    }

    companion object {
        private const val ENDPOINT = "/api/v3/user_data"
        private const val PARAM_START_DATE = "startDate"
        private const val PARAM_END_DATE = "endDate"
        private const val OVERALL_JSON_NAME = "overall"
    }
}
