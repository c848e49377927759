package com.garvelin.serversync

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface ServerSyncService {

  /**
   * Makes a GET request to the given endpoint and returns the server's JSON response.
   */
  @GET
  suspend fun get(
    @Url endpoint: String,
    @Query(LAST_UPDATED_AT_GET_PARAM) lastUpdatedAt: String,
    @Query(LAST_GUID_GET_PARAM) lastGuid: String,
    @Query(
      START_DATE_GET_PARAM,
    ) startDate: String?,
    @Query(LIMIT_GET_PARAM) pageSize: Int,
    @Query(SEND_SOFT_DELETED_GET_PARAM) sendSoftDeleted: Boolean,
    @Query(ALL_DEVICES_FLAG_PARAM) allDevicesFlag: Boolean,
  ): JsonObject

  /**
   * Makes a PUT request and returns the resulting response.
   */
  @PUT
  suspend fun put(@Url endpoint: String, @Body body: JsonElement): Response<Unit>

  /**
   * Makes a POST request and returns the resulting response.
   */
  @POST
  suspend fun post(@Url endpoint: String, @Body body: JsonElement): Response<Unit>

  /**
   * Query parameter names the server reads, so renaming one changes every GET request.
   */
  companion object {
    const val LAST_UPDATED_AT_GET_PARAM = "lastUpdatedAt"
    const val LAST_GUID_GET_PARAM = "lastGuid"
    const val START_DATE_GET_PARAM = "startDate"
    const val LIMIT_GET_PARAM = "limit"
    const val SEND_SOFT_DELETED_GET_PARAM = "sendSoftDeleted"
    const val ALL_DEVICES_FLAG_PARAM = "allDevicesFlag"
  }
}
