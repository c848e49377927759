/*
 * Fetches estimated glucose values for a date range and wraps each raw Gson record in a GKEgv.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.SuspendTask
import com.garvelin.util.DateUtil
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Date

class GetEgvsTask(context: Context) : BaseTask<GetEgvsTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java), SuspendTask<List<GKEgv>, Date> {

    /**
     * Expects the start date at params[0] and the end date at params[1], both sent as ISO 8601
     * strings.
     */
    override suspend fun execute(vararg params: Date): List<GKEgv> {
        val fromString = DateUtil.formatDateAsISO8601String(params[0])
        val toString = DateUtil.formatDateAsISO8601String(params[1])

        // Order of the returned list follows the server array; an empty array yields an empty
        // list.
        return service.get(fromString, toString).egvs.map { GKEgv(it) }
    }

    interface Service {
        @GET(ENDPOINT)
        suspend fun get(@Query(PARAM_START_DATE) startDate: String, @Query(PARAM_END_DATE) endDate: String): Model
    }

    /**
     * Mirrors the response body, whose "egvs" array Gson maps onto this field.
     */
    data class Model(val egvs: List<GKEgv.GKEgvGson>)

    companion object {
        private const val ENDPOINT = "/api/v3/cgm/egvs"
        private const val PARAM_START_DATE = "startDate"
        private const val PARAM_END_DATE = "endDate"
    }
}
