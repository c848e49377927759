/*
 * Fetches stats or patterns JSON from the server through StatsSyncService and turns it into
 * GKNonSsv2Object models chosen by the clazz and gsonClass pair. get() picks the route from clazz.
 * Stats requests first fill their date window via updateParams from the local user's last sync
 * timestamps, then call statsGet; patterns requests call patternsGet. Each JSON element is parsed
 * into gsonClass with Gson, keyed by a string and handed to convertGsonToObj, which wraps it in
 * the model matching gsonClass. params is shared mutable state: updateParams writes its dates
 * before the request reads them, and it must be the StatsServerSyncParams or
 * PatternsServerSyncParams subtype matching clazz, or the casts throw ClassCastException.
 */
package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly
import com.garvelin.networking.ApiListener
import com.garvelin.networking.AuthorizationException
import com.garvelin.networking.BaseTask
import com.garvelin.util.DateUtil
import com.google.gson.Gson

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Retrofit

/**
 * T picks the request route and G the Gson shape each element is parsed into, so the two must
 * agree; convertGsonToObj casts every parsed value to the Gson class it matched.
 */
class StatsServerSyncTask<T : GKNonSsv2Object, out G : GKNonSsv2Object.GKNonSsv2ObjectGson>(
    retrofit:Retrofit,
    private var context: Context,
    private val clazz: Class<T>,
    private val gsonClass: Class<G>,
    private val params: NonSsv2SyncParams,
    private val dataHandler: ServerSyncManager.DataHandler
) : BaseTask<StatsSyncService>(retrofit, StatsSyncService::class.java) {

    /**
     * Abstracts getting the Stats via JsonObject or JsonArray depending on what is needed
     * @return List<GKNonSsv2Object> of proper type Converting from the StatsSyncService GKNonSsv2ObjectGson
     */
    suspend fun get(): List<GKNonSsv2Object> {
        // Routes on clazz, not gsonClass: a GKStatsObjectFromServer subtype takes the stats path,
        // a GKPatternsObjectFromServer subtype takes the patterns path, and any other class throws
        // IllegalStateException.
        return if (GKStatsObjectFromServer::class.java.isAssignableFrom(clazz)) {
            // Only stats requests need a user and garvelinCode. Without either, the call throws
            // IllegalStateException before any request is made.
            val user = dataHandler.getLocalUser()
                ?: throw IllegalStateException("We shouldn't end up here: $clazz!")
            val patientId = user.garvelinCode
                ?: throw IllegalStateException("We shouldn't end up here: $clazz!")
            // Must run before params is read below, since it overwrites startDate and endDate for
            // the bg and egv types; for other types the dates go out as they already were.
            updateParams()
            val statsSyncServiceParams = params as StatsServerSyncParams
            //determines whether to use include manual or not
            val jsonObject = if (statsSyncServiceParams.type == "bg") {
                // Only the bg type sends includeManual, and always as false; every other type uses
                // the overload without it, so that query parameter is left off.
                service.statsGet(
                    params.url,
                    statsSyncServiceParams.startDate,
                    statsSyncServiceParams.endDate,
                    statsSyncServiceParams.type,
                    patientId,
                    statsSyncServiceParams.isNormalized,
                    /*includeManual*/ false
                )
            } else {
                service.statsGet(
                    params.url,
                    statsSyncServiceParams.startDate,
                    statsSyncServiceParams.endDate,
                    statsSyncServiceParams.type,
                    patientId,
                    statsSyncServiceParams.isNormalized
                )
            }
            // The response is expected to hold an object under params.name whose members are keyed
            // by integer strings, which convertGsonToObj later parses with toInt.
            val jsonMap =
                jsonObject.getAsJsonObject(statsSyncServiceParams.name)
            //If it is GKStatsOverall process it and return only what is needed
            if (GKStatsOverall.GKStatsOverallGson::class.java.isAssignableFrom(gsonClass)) {
                // Overall stats come back as one object rather than a keyed map, so the whole
                // member is parsed once and returned as a single-item list with index 0, without
                // going through convertGsonToObj.
                val list = ArrayList<GKNonSsv2Object>()
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                val gkStatsOverallGson =
                    gson.fromJson(
                        jsonObject.get(statsSyncServiceParams.name),
                        gsonClass
                    ) as GKStatsOverall.GKStatsOverallGson
                list.add(
                    GKStatsOverall(
                        gkStatsOverallGson,
                        statsSyncServiceParams.dayCount,
                        statsSyncServiceParams.type,
                        0
                    )
                )
                return list
            }
            //process the mapped out data and return dependent of GKNonSsv2Object
            val stringGsonGKNonSsv2ObjectGsonMap: MutableMap<String, G> = HashMap()
            // Each member becomes one entry under its own key, with a fresh Gson per member; for
            // example, members "0" and "13" give two entries keyed "0" and "13".
            for ((key, value) in jsonMap.entrySet()) {
                val t = Gson().fromJson(value, gsonClass)
                stringGsonGKNonSsv2ObjectGsonMap[key] = t
            }
            convertGsonToObj(stringGsonGKNonSsv2ObjectGsonMap)
        } else if (GKPatternsObjectFromServer::class.java.isAssignableFrom(clazz)) {
            val serverSyncParams = params as PatternsServerSyncParams
            // deviceType is sent as the sourceType query parameter; this path needs no local user
            // and no date window.
            val jsonMap = service.patternsGet(
                params.url,
                serverSyncParams.deviceType
            )
            val jsonArray = jsonMap.getAsJsonArray(serverSyncParams.patternName)
            //process the mapped out data and return dependent of GKNonSsv2Object
            val stringGsonGKNonSsv2ObjectGsonMap: MutableMap<String, G> = HashMap()
            // Array positions become the keys, so three elements give keys "0", "1" and "2"; the
            // pattern model constructors below do not take the key.
            for (i in 0 until jsonArray.size()) {
                val element = jsonArray[i]
                val t = Gson().fromJson(
                    element,
                    gsonClass
                )
                stringGsonGKNonSsv2ObjectGsonMap[i.toString()] = t
            }
            convertGsonToObj(stringGsonGKNonSsv2ObjectGsonMap)
        } else {
            throw IllegalStateException("We shouldn't end up here: $clazz!")
        }
    }

    /**
     * Maps a status code to a listener error: 421 yields an AuthorizationException with an empty
     * message, and any other code a ValidationException built from errorMsg, which may be null.
     */
    private fun handleError(listener: ApiListener<*>, statusCode: Int, errorMsg: String?) {
        if (statusCode == 421 /*Authentication error*/) {
            listener.onError(AuthorizationException(""))
        } else {
            listener.onError(
                ValidationException.unknown(errorMsg)
            )
        }
    }
    /**
     * Checks gsonClass against six known Gson types in order and wraps each value in the matching
     * model. For stats types the key is passed as the last constructor argument via toInt, so a
     * non-numeric key throws NumberFormatException.
     */
    private fun convertGsonToObj(inputMap: Map<String, G>): List<GKNonSsv2Object> {
        val list = ArrayList<GKNonSsv2Object>()
        // An empty map returns before gsonClass is checked, so an unsupported gsonClass throws
        // only when there is data to convert.
        if (inputMap.isEmpty()) return list
        // inputMap is a HashMap built in get(), so the result follows hash order rather than key
        // order.
        for ((key, value) in inputMap) {
            val t: GKNonSsv2Object
            if (GKStatsHourly.GKStatsHourlyGson::class.java.isAssignableFrom(gsonClass)) {
                t = GKStatsHourly(
                    value as GKStatsHourly.GKStatsHourlyGson,
                    (params as StatsServerSyncParams).dayCount,
                    (params as StatsServerSyncParams).type,
                    key.toInt()
                )
            } else if (GKStatsWeekly.GKStatsWeeklyGson::class.java.isAssignableFrom(gsonClass)) {
                t = GKStatsWeekly(
                    value as GKStatsWeekly.GKStatsWeeklyGson,
                    (params as StatsServerSyncParams).dayCount,
                    (params as StatsServerSyncParams).type,
                    key.toInt()
                )
            } else if (GKStatsOverall.GKStatsOverallGson::class.java.isAssignableFrom(gsonClass)) {
                t = GKStatsOverall(
                    value as GKStatsOverall.GKStatsOverallGson,
                    (params as StatsServerSyncParams).dayCount,
                    (params as StatsServerSyncParams).type,
                    key.toInt()
                )
            } else if (GKPatternsBestDays.GKPatternsBestDaysGson::class.java
                    .isAssignableFrom(gsonClass)
            ) {
                t = GKPatternsBestDays(
                    value as GKPatternsBestDays.GKPatternsBestDaysGson
                )
            } else if (GKPatternsSummaryStatements.GKPatternsSummaryStatementsGson::class.java
                    .isAssignableFrom(gsonClass)
            ) {
                t = GKPatternsSummaryStatements(
                    value as GKPatternsSummaryStatements.GKPatternsSummaryStatementsGson
                )
            } else if (GKPatternsTimeOfDay.GKPatternsTimeOfDayGson::class.java
                    .isAssignableFrom(gsonClass)
            ) {
                t = GKPatternsTimeOfDay(
                    value as GKPatternsTimeOfDay.GKPatternsTimeOfDayGson
                )
            } else {
                throw IllegalArgumentException("Unable to instantiate for $gsonClass!")
            }
            list.add(t)
        }
        return list
    }

    /**
     * Sets the start and end dates of the stats params from the user's last sync timestamps
     * and the day count.
     */
    private fun updateParams() {
        val user = dataHandler.getLocalUser()
        val timestamps = user?.lastSyncTimestamps
        // Leaves the dates as given when there is no local user, no lastSyncTimestamps, or params
        // is not StatsServerSyncParams.
        if (timestamps == null || params !is StatsServerSyncParams) {
            return
        }
        val statsSyncServiceParams = params as StatsServerSyncParams
        var lastSyncTime = timestamps.bgOrPumpDate
        var syncTimeCgm = timestamps.latestCgmDate
        // A missing timestamp falls back to the current GMT time, so the window then ends now.
        if (lastSyncTime == null) {
            lastSyncTime = DateUtil.nowGMT
        }
        if (syncTimeCgm == null) {
            syncTimeCgm = DateUtil.nowGMT
        }
        val endDate = DateUtil.getDateAsLROMTString(lastSyncTime)
        val endDateCgm = DateUtil.getDateAsLROMTString(syncTimeCgm)
        val calculateLatestSyncTime: String?
        if (statsSyncServiceParams.type == "bg") {
            // bg windows end at bgOrPumpDate. The offset is -(dayCount - 1) days from that time:
            // dayCount 7 gives -6, so the start lies six days before the end day and the window
            // spans seven days including it; dayCount 1 gives 0.
            calculateLatestSyncTime = DateUtil.getLROMTStringDateDifferenceStartOfDate(
                lastSyncTime,
                (statsSyncServiceParams.dayCount - 1) * -1
            )
            statsSyncServiceParams.startDate = calculateLatestSyncTime
            statsSyncServiceParams.endDate = endDate
        } else if (statsSyncServiceParams.type == "egv") {
            // Same window rule as bg, but anchored on latestCgmDate, so bg and egv requests can
            // cover different days.
            calculateLatestSyncTime = DateUtil.getLROMTStringDateDifferenceStartOfDate(
                syncTimeCgm,
                (statsSyncServiceParams.dayCount - 1) * -1
            )
            statsSyncServiceParams.startDate = calculateLatestSyncTime
            statsSyncServiceParams.endDate = endDateCgm
        }
    }
}
