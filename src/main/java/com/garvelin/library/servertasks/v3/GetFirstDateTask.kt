/*
 * Fetches the date of the user's first data and parses it from an ISO 8601 string.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.SuspendTask
import com.garvelin.util.DateUtil
import retrofit2.http.GET
import java.util.Date

class GetFirstDateTask(context: Context) : BaseTask<GetFirstDateTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java), SuspendTask<Date, Unit> {
    interface Service {
        @GET(ENDPOINT)
        suspend fun get(): Model
    }

    /**
     * Takes no parameters; if the string cannot be parsed, the null result makes the !! throw.
     */
    override suspend fun execute(vararg params: Unit): Date = DateUtil.parseDateFromISO8601String(service.get().firstData)!!

    data class Model(val firstData: String)

    companion object {
        private const val ENDPOINT = "/api/v3/first_date"
    }
}
