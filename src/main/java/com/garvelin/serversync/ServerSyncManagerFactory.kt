/*
 * Builds the sync managers that move each model class between the local store and the server
 * through Retrofit. Each single-class request goes through getManager. getManager first runs
 * getConfigForClass, which pins some classes to upload-only or download-only. It then picks a
 * dedicated manager for GKSyncEvent or GKUser and the generic ServerSyncManager for every other
 * class. The grouped methods return fresh managers for fixed class lists, and each overload
 * without a config passes an empty ServerSyncConfig subclass. Stats and patterns managers are
 * built from request parameters instead, and both of those groups return an empty list when the
 * config's mode is UPLOAD.
 */
package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFatSecretFoodId
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.careprograms.GKCareProgram
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKInjectionBasal
import com.garvelin.data.gkmodels.pumps.GKInjectionBolus
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm
import com.garvelin.data.gkmodels.pumps.GKPumpEvent
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.pumps.GKPumpSettings
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicNutrition
import com.garvelin.data.gkmodels.validic.GKValidicObject
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.serversync.ServerSyncConfig.Mode
import com.garvelin.util.DateUtil

import java.util.Date

import retrofit2.Retrofit

/**
 * Holds no state of its own. Each call builds new manager and config instances, so calling the
 * same method twice gives separate managers that share only the Retrofit, Context, DatabaseHelper
 * and DataHandler objects passed in.
 */
object ServerSyncManagerFactory {
    /**
     * Maps a stats or patterns model class to the Gson class used to parse its server response, by
     * exact class match, so a subclass of a listed class falls through to the exception. Each call
     * in this object passes one of the six listed classes: getServerStatsManagers uses hourly,
     * weekly and overall, and getPatternsManagers uses best days, summary statements and time of
     * day.
     */
    private fun <T : GKNonSsv2Object> getStatsGsonClass(clazz: Class<T>): Class<out GKNonSsv2Object.GKNonSsv2ObjectGson> =
        when (clazz) {
            GKStatsHourly::class.java -> GKStatsHourly.GKStatsHourlyGson::class.java
            GKStatsWeekly::class.java -> GKStatsWeekly.GKStatsWeeklyGson::class.java
            GKStatsOverall::class.java -> GKStatsOverall.GKStatsOverallGson::class.java
            GKPatternsBestDays::class.java -> GKPatternsBestDays.GKPatternsBestDaysGson::class.java
            GKPatternsSummaryStatements::class.java -> GKPatternsSummaryStatements.GKPatternsSummaryStatementsGson::class.java
            GKPatternsTimeOfDay::class.java -> GKPatternsTimeOfDay.GKPatternsTimeOfDayGson::class.java
            else -> throw IllegalArgumentException("Unable to infer stats gson class for $clazz!")
        }

    /**
     * Returns either the caller's config unchanged or a wrapper that fixes the sync mode for the
     * class and forwards the other two settings to the caller's config. For example, GKPumpAlarm
     * with a DOWNLOAD config yields an UPLOAD wrapper, so pump alarms are never fetched.
     * GKDailyInsulinSummary with an UPLOAD config yields a DOWNLOAD wrapper. A plain class such as
     * GKMeter gets the caller's config back as is.
     */
    fun <T> getConfigForClass(clazz: Class<T>, config: ServerSyncConfig): ServerSyncConfig {
        // Branches are tested top to bottom. A class that matched both lists would therefore be
        // treated as upload-only. Inside the download test, the Validic and server-stats checks
        // use isAssignableFrom, so they also catch any subclass, while the other checks need the
        // exact class or ModelUtil's answer.
        return when {
            // Upload-only classes.
            clazz == GKPumpAlarm::class.java
                    || clazz == GKPumpEvent::class.java
                    || clazz == GKPumpSettings::class.java
                    || clazz == GKCgmExerciseEvent::class.java
                    || clazz == GKCgmHealthEvent::class.java
                    || clazz == GKCgmInsulinEvent::class.java
                    || clazz == GKCgmMeterReading::class.java
                    || clazz == GKSyncEvent::class.java -> {
                // The anonymous subclass overrides only syncMode, performConflictResolution and
                // sendSoftDeleted. Conflict resolution and soft-delete sending still follow the
                // caller's config; only the direction is forced.
                object : ServerSyncConfig() {
                    override val syncMode: Mode get() {
                        return Mode.UPLOAD
                    }

                    override fun performConflictResolution(): Boolean {
                        return config.performConflictResolution()
                    }

                    override fun sendSoftDeleted(): Boolean {
                        return config.sendSoftDeleted()
                    }
                }
            }
            // Download-only classes.
            GKValidicObject::class.java.isAssignableFrom(clazz)
                    || GKStatsObjectFromServer::class.java.isAssignableFrom(clazz)
                    || clazz == GKDailyInsulinSummary::class.java
                    || ModelUtil.isDownloadOnly(clazz) -> {
                // Mirrors the upload wrapper above, with the direction forced to DOWNLOAD and the
                // same two settings forwarded to the caller's config.
                object : ServerSyncConfig() {
                    override val syncMode: Mode get() {
                        return Mode.DOWNLOAD
                    }

                    override fun performConflictResolution(): Boolean {
                        return config.performConflictResolution()
                    }

                    override fun sendSoftDeleted(): Boolean {
                        return config.sendSoftDeleted()
                    }
                }
            }
            else -> config
        }
    }

    /**
     * Main builder that the other getManager overloads and every grouped list call. The result is
     * cast to V2SyncManager<T> without a runtime check of T. The caller must therefore pass a
     * class matching the type it expects back.
     */
    fun <T> getManager(clazz: Class<T>, retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper?, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {
        val configForClass: ServerSyncConfig
        val manager: V2SyncManager<T>
        // The class-specific config is computed once, before choosing the manager, so every branch
        // below receives the adjusted mode rather than the raw config.
        configForClass = getConfigForClass(clazz, config)
        manager =
            when {
                // Sync events get their own manager. Because GKSyncEvent is in the upload-only
                // list, its config here always reports UPLOAD.
                clazz == GKSyncEvent::class.java -> GKSyncEventServerSyncManager(retrofit, context, databaseHelper, configForClass, dataHandler) as V2SyncManager<T>
                // The GKUser manager is built without databaseHelper, so a null or non-null helper
                // makes no difference for users.
                clazz == GKUser::class.java -> GKUserServerSyncManager(retrofit, context, configForClass, dataHandler) as V2SyncManager<T>
                else -> ServerSyncManager(retrofit, context, databaseHelper, clazz as Class<GKObject>, ModelUtil.getGsonClass(clazz) as Class<GKObject.GKObjectGson>, configForClass, dataHandler) as V2SyncManager<T>
            }
        // Every class not caught above goes to ServerSyncManager with the Gson class looked up by
        // ModelUtil. This includes the whole V1, CGM, pump, pen and Validic lists apart from
        // GKSyncEvent and GKUser.
        return manager
    }

    /**
     * Builds a manager that uploads a given in-memory collection instead of reading from the
     * database. No DatabaseHelper is taken, and getConfigForClass is not consulted, so even a
     * class normally download-only is handled with the fixed upload config below.
     */
    fun <T : GKObject> getCachedManager(clazz: Class<T>,
                                        retrofit: Retrofit,
                                        context: Context,
                                        uploadObjects: Collection<T>,
                                        dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {

        // Fixed config for cached uploads: direction UPLOAD, no conflict resolution and no
        // soft-deleted records sent, whatever the class.
        val config = object : ServerSyncConfig() {
            override val syncMode: Mode get() {
                return Mode.UPLOAD
            }

            override fun performConflictResolution(): Boolean {
                return false
            }

            override fun sendSoftDeleted(): Boolean {
                return false
            }
        }

        // Matches on exact class, like getManager. The uploadObjects collection reaches the
        // sync-event and cached managers only; the GKUser branch ignores it.
        return when (clazz) {
            // The collection is cast to Collection<GKSyncEvent>. This is unchecked, which is only
            // consistent because this branch runs when clazz is exactly GKSyncEvent.
            GKSyncEvent::class.java -> GKSyncEventServerSyncManager(retrofit, context, config, dataHandler, uploadObjects as Collection<GKSyncEvent>) as V2SyncManager<T>
            GKUser::class.java -> GKUserServerSyncManager(retrofit, context, config, dataHandler) as V2SyncManager<T>
            else -> CachedDataServerSyncManager(retrofit, context, clazz, ModelUtil.getGsonClass(clazz), config, dataHandler, uploadObjects) as V2SyncManager<T>
        }
    }

    /**
     * Builds a stats manager whose Gson class comes from getStatsGsonClass. An unlisted class
     * throws IllegalArgumentException here rather than later during sync.
     */
    private fun <T : GKNonSsv2Object> getStatsManager(clazz: Class<T>, retrofit: Retrofit, context: Context, params: StatsServerSyncParams, dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {
        return StatsServerSyncManager(retrofit, context, clazz, getStatsGsonClass(clazz), params, dataHandler)
    }

    /**
     * Same construction as getStatsManager; the only difference is that it takes
     * PatternsServerSyncParams. Both end up as StatsServerSyncManager instances.
     */
    private fun <T : GKNonSsv2Object> getPatternsManager(clazz: Class<T>, retrofit: Retrofit, context: Context, params: PatternsServerSyncParams, dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {
        return StatsServerSyncManager(retrofit, context, clazz, getStatsGsonClass(clazz), params, dataHandler)
    }

    @JvmStatic
    fun <T> getManager(clazz: Class<T>, retrofit: Retrofit, context: Context, dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {
        // The empty anonymous subclass supplies no overrides, so the mode and both settings come
        // from ServerSyncConfig's own defaults before getConfigForClass adjusts the mode.
        return getManager(clazz, retrofit, context, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Forwards with a null DatabaseHelper. The generic and sync-event managers then receive null
     * for the helper.
     */
    fun <T> getManager(clazz: Class<T>, retrofit: Retrofit, context: Context, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): V2SyncManager<T> {
        return getManager(clazz, retrofit, context, null, config, dataHandler)
    }

    /**
     * Returns six managers in a fixed order. GKSyncEvent is forced to upload, and GKUser gets its
     * dedicated manager. GKMeter, GKInsulinPen, GKHypoEvent and GKSelectedDevice also appear in
     * other lists. A caller that merges lists would hold two independent managers for those
     * classes.
     */
    fun getCloudConnectionManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKUser::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKMeter::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulinPen::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKHypoEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKSyncEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKSelectedDevice::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }

    /**
     * Overload without a config; uses an empty ServerSyncConfig subclass, so the defaults of that
     * class apply.
     */
    fun getCloudConnectionManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getCloudConnectionManagers(retrofit, context, databaseHelper, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Overload without a config; delegates to the version below with an empty ServerSyncConfig
     * subclass.
     */
    fun getCgmManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getCgmManagers(retrofit, context, databaseHelper, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Returns seven CGM managers. The exercise, health, insulin and meter-reading event classes
     * are in the upload-only list and upload whatever mode the caller asks for. GKCgm,
     * GKCgmCarbsEvent and GKEgv follow the given config unless ModelUtil reports them as
     * download-only.
     */
    fun getCgmManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKCgm::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCgmCarbsEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCgmExerciseEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCgmHealthEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCgmInsulinEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCgmMeterReading::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKEgv::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }

    /**
     * Overload without a config; delegates with an empty ServerSyncConfig subclass.
     */
    fun getInsulinPenManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getInsulinPenManagers(retrofit, context, databaseHelper, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Returns five managers. GKDailyInsulinSummary is always download-only through
     * getConfigForClass. GKInsulinPen also appears in the cloud-connection list, GKConsent and
     * GKInsulin also appear in the V1 list, and GKDailyInsulinSummary also appears in the pump
     * list.
     */
    fun getInsulinPenManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKInsulinPen::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulinPenAlarm::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulin::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKDailyInsulinSummary::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKConsent::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }

    /**
     * Overload without a config; delegates with an empty ServerSyncConfig subclass.
     */
    fun getPumpManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getPumpManagers(retrofit, context, databaseHelper, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Returns thirteen pump managers in a fixed order. GKPumpAlarm, GKPumpEvent and GKPumpSettings
     * are forced to UPLOAD, and GKDailyInsulinSummary is forced to DOWNLOAD. The other nine follow
     * the given config unless ModelUtil marks them download-only.
     */
    fun getPumpManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKPump::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKBolus::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKExtendedBolus::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInjectionBasal::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInjectionBolus::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKPumpAlarm::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKPumpEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKPumpReading::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKPumpSettings::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKScheduledBasal::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKSuspendBasal::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKTemporaryBasal::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKDailyInsulinSummary::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }

    /**
     * Overload without a config; delegates with an empty ServerSyncConfig subclass.
     */
    fun getValidicManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getValidicManagers(retrofit, context, databaseHelper, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Returns five Validic managers. Any of these classes that is a subtype of GKValidicObject
     * resolves to download-only, whatever mode the caller passes.
     */
    fun getValidicManagers(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKValidicBiometricMeasurement::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKValidicFitness::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKValidicNutrition::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKValidicRoutine::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKValidicWeight::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }

    /**
     * Overload without a config; with the empty ServerSyncConfig subclass, whether any managers
     * come back depends on the default syncMode.
     */
    fun getServerStatsManagers(retrofit: Retrofit, context: Context, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return getServerStatsManagers(retrofit, context, object : ServerSyncConfig() { }, dataHandler)
    }

    /**
     * Builds ten stats managers, each fetching one report type over a date window for either the
     * "bg" or the "egv" series. The bg entries use the BG-or-pump sync date and the egv entries
     * use the latest CGM date. The config is read only for its mode and is not passed to the
     * managers.
     */
    fun getServerStatsManagers(retrofit: Retrofit, context: Context, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        val syncMode = config.syncMode
        // Enum constants are single instances, so identity comparison here gives the same result
        // as equality.
        val isUpload = syncMode === Mode.UPLOAD
        // UPLOAD mode yields no stats managers, because stats come only from the server. This
        // matches the download-only handling that getConfigForClass gives GKStatsObjectFromServer
        // subclasses.
        if (isUpload) {
            return emptyList()
        }
        // Both end dates start as the current GMT time, so a missing user or missing timestamps
        // still produce windows ending now.
        var bgLastSyncTimestamp: Date? = DateUtil.nowGMT
        var cgmLastSyncTimestamp: Date? = DateUtil.nowGMT
        var bgLastSyncTimestampString = DateUtil.getDateAsLROMTString(bgLastSyncTimestamp)
        var cgmLastSyncTimestampString = DateUtil.getDateAsLROMTString(cgmLastSyncTimestamp)
        val user = dataHandler.getLocalUser()
        // Each timestamp falls back independently. For example, a user with a BG-or-pump date but
        // no latest CGM date gets bg windows ending at that date and egv windows ending now.
        if (user?.lastSyncTimestamps != null) {// missing dates fall back to now
            // The string forms are recomputed below so that each window's end string always
            // matches the Date its start was derived from.
            bgLastSyncTimestamp = user.lastSyncTimestamps.bgOrPumpDate?: DateUtil.nowGMT
            cgmLastSyncTimestamp = user.lastSyncTimestamps.latestCgmDate?: DateUtil.nowGMT
            bgLastSyncTimestampString = DateUtil.getDateAsLROMTString(bgLastSyncTimestamp)
            cgmLastSyncTimestampString  = DateUtil.getDateAsLROMTString(cgmLastSyncTimestamp)
        }
        // Windows come in pairs of offset and length: -89 with 90, and -364 with 365. The offset
        // is always one less than the count passed after the series name. Hourly and overall are
        // requested for both lengths and both series, and weekly only for the 90 window, giving
        // ten managers.
        return listOf(
            getStatsManager(
                GKStatsHourly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsHourly::class.java,
                    "hourly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(bgLastSyncTimestamp!!, -89),
                    bgLastSyncTimestampString,
                    "bg",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsHourly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsHourly::class.java,
                    "hourly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(cgmLastSyncTimestamp!!, -89),
                    cgmLastSyncTimestampString,
                    "egv",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsHourly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsHourly::class.java,
                    "hourly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(bgLastSyncTimestamp, -364),
                    bgLastSyncTimestampString,
                    "bg",
                    365,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsHourly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsHourly::class.java,
                    "hourly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(cgmLastSyncTimestamp, -364),
                    cgmLastSyncTimestampString,
                    "egv",
                    365,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsWeekly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsWeekly::class.java,
                    "weekly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(bgLastSyncTimestamp!!, -89),
                    bgLastSyncTimestampString,
                    "bg",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsWeekly::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsWeekly::class.java,
                    "weekly",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(cgmLastSyncTimestamp!!, -89),
                    cgmLastSyncTimestampString,
                    "egv",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsOverall::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsOverall::class.java,
                    "overall",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(bgLastSyncTimestamp!!, -89),
                    bgLastSyncTimestampString,
                    "bg",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsOverall::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsOverall::class.java,
                    "overall",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(cgmLastSyncTimestamp!!, -89),
                    cgmLastSyncTimestampString,
                    "egv",
                    90,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsOverall::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsOverall::class.java,
                    "overall",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(bgLastSyncTimestamp, -364),
                    bgLastSyncTimestampString,
                    "bg",
                    365,
                    true
                ),
                dataHandler
            ),
            getStatsManager(
                GKStatsOverall::class.java,
                retrofit,
                context,
                StatsServerSyncParams(
                    GKStatsOverall::class.java,
                    "overall",
                    DateUtil.getLROMTStringDateDifferenceStartOfDate(cgmLastSyncTimestamp!!, -364),
                    cgmLastSyncTimestampString,
                    "egv",
                    365,
                    true
                ),
                dataHandler
            )
        )
    }

    /**
     * Returns six pattern managers. They cover three report kinds (best days, summary statements,
     * time of day), each requested once for meter readings ("bg_meter", "smbg") and once for CGM
     * ("cgm_device", "cgm"). No date window is passed, unlike the stats requests. There is no
     * overload without a config for this group.
     */
    fun getPatternsManagers(retrofit: Retrofit, context: Context, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        // Only UPLOAD is excluded. DOWNLOAD or any other mode the enum may hold returns the full
        // list.
        return when (config.syncMode) {
            Mode.UPLOAD ->
                emptyList()
            else ->
                listOf(
                    getPatternsManager(
                        GKPatternsBestDays::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsBestDays::class.java,
                            "bestDays",
                            "bg_meter",
                            "smbg"
                        ),
                        dataHandler
                    ),
                    getPatternsManager(
                        GKPatternsBestDays::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsBestDays::class.java,
                            "bestDays",
                            "cgm_device",
                            "cgm"
                        ),
                        dataHandler
                    ),
                    getPatternsManager(
                        GKPatternsSummaryStatements::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsSummaryStatements::class.java,
                            "summaryStatements",
                            "bg_meter",
                            "smbg"
                        ),
                        dataHandler
                    ),
                    getPatternsManager(
                        GKPatternsSummaryStatements::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsSummaryStatements::class.java,
                            "summaryStatements",
                            "cgm_device",
                            "cgm"
                        ),
                        dataHandler
                    ),
                    getPatternsManager(
                        GKPatternsTimeOfDay::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsTimeOfDay::class.java,
                            "timeOfDays",
                            "bg_meter",
                            "smbg"
                        ),
                        dataHandler
                    ),
                    getPatternsManager(
                        GKPatternsTimeOfDay::class.java,
                        retrofit,
                        context,
                        PatternsServerSyncParams(
                            GKPatternsTimeOfDay::class.java,
                            "timeOfDays",
                            "cgm_device",
                            "cgm"
                        ),
                        dataHandler
                    )
                )
        }
    }

    /**
     * Returns twenty-one managers for the V1 model classes. None of them is GKUser or GKSyncEvent,
     * so each one is a generic ServerSyncManager built through getConfigForClass. Only GKReading
     * takes the second Retrofit instance; every other class uses the first.
     */
    fun getV1Managers(retrofit: Retrofit, retrofitSerializedNulls: Retrofit, context: Context, databaseHelper: DatabaseHelper, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler): List<V2SyncManager<*>> {
        return listOf(
            getManager(GKMeter::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulinPen::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulinPenAlarm::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKExercise::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKFatSecretFoodId::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKFood::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKHypoEvent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInjectableMedication::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKInsulin::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKNote::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKOralMedication::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKOtherMedication::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKReading::class.java, retrofitSerializedNulls, context, databaseHelper, config, dataHandler), // Readings use the Retrofit instance that serializes nulls.
            getManager(GKKetone::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKOrder::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKSelectedDevice::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKConsent::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKWeight::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKBloodPressure::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKA1C::class.java, retrofit, context, databaseHelper, config, dataHandler),
            getManager(GKCareProgram::class.java, retrofit, context, databaseHelper, config, dataHandler)
        )
    }
}
