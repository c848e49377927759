/*
 * Declares the Retrofit GET calls used by StatsServerSyncTask; each takes the full endpoint URL at
 * call time via @Url and returns the raw JsonObject body, which the task unpacks itself.
 */
package com.garvelin.serversync

import com.google.gson.JsonObject

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface StatsSyncService {
    @GET
    suspend fun statsGet(
        @Url endpoint: String?, @Query(START_DATE) startDate: String?,
        @Query(END_DATE) endDate: String?, @Query(TYPE) type: String?,
        @Query(PATIENT) patient: String?, @Query(NORMALIZED) normalized: Boolean
    ): JsonObject

    /**
     * Same as the call above plus the includeManual query parameter; Retrofit leaves null query
     * values out of the URL, so a null date or type is not sent.
     */
    @GET
    suspend fun statsGet(
        @Url endpoint: String?, @Query(START_DATE) startDate: String?,
        @Query(END_DATE) endDate: String?, @Query(TYPE) type: String?,
        @Query(PATIENT) patient: String?, @Query(NORMALIZED) normalized: Boolean,
        @Query(INCLUDE_MANUAL) includeManual: Boolean
    ): JsonObject

    @GET
    suspend fun patternsGet(
        @Url endpoint: String?, @Query(
            SOURCE_TYPE
        ) sourceType: String?
    ): JsonObject

    companion object {
        const val START_DATE = "startDate"
        const val END_DATE = "endDate"
        const val TYPE = "type"
        const val PATIENT = "patient"
        const val LAST_SYNC_RECEIVED = "lastSyncReceived"
        const val NORMALIZED = "normalized"
        const val INCLUDE_MANUAL = "includeManual"
        const val SOURCE_TYPE = "sourceType"
    }
}
