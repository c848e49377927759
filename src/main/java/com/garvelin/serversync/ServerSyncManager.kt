/*
 * Syncs one GKObject type with the server: it downloads pages, merges each page into the local
 * database, then uploads locally changed rows in pages and reports each stage to a
 * ServerSyncListener. sync stores the session, listener and coroutine scope, publishes PRE_EXECUTE
 * and starts a ServerDownloadManager, which calls back into onePageDownloaded and
 * downloadFinished. updateDatabase writes a page through updateDatabaseWithResponseObjects and
 * processResults, saves the paging parameters, then fetches the next page or publishes GET_SUCCESS
 * and starts the upload. uploadOnePage posts batches, marks them uploaded and ends with
 * PUT_SUCCESS, which hands control back to the session. sync must run first because coroutineScope
 * and downloadManager are lateinit and every later stage reads the session, doesUpload and
 * downloadNextPage.
 */
package com.garvelin.serversync

import android.app.Activity
import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKBasal
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.validic.GKValidicObject
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.networking.ComplexProcessComponent
import com.garvelin.serversync.ServerSyncConfig.Mode
import com.garvelin.serversync.ServerSyncListener.ProgressTag
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.Stopwatch
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.misc.TransactionManager
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

/**
 * @param <T> One of the GKObject types
 *
 **/
open class ServerSyncManager<T : GKObject, G : GKObject.GKObjectGson> :
    V2SyncManager<T>,
    SyncManagerListener<T> {

    /**
     * The simple class name of objectType, used in log lines and in the tags of the progress
     * components.
     */
    @JvmField
    protected val objectTypeName: String
    /**
     * Set by sync; when it is null, progress is not reported but publishProgress still ends the
     * sync on the success tags.
     */
    private var listener: ServerSyncListener? = null
    private val dataHandler: DataHandler
    /**
     * May be null at construction; updateDatabase, getNewlyUpdatedObjects and
     * markUpdatedObjectsAsUploaded fill it from DatabaseHelper.getHelper on first use.
     */
    protected var databaseHelper: GarvelinDatabaseHelper? = null
    private var stopWatch: Stopwatch? = null
    /**
     * True while the server reports more pages; syncFinished does nothing while it is true.
     */
    private var downloadNextPage: Boolean = false
    /**
     * Set in sync to true unless the mode is DOWNLOAD; it decides whether GET_SUCCESS ends the
     * sync or the upload does.
     */
    private var doesUpload: Boolean = false
    private var config: ServerSyncConfig
    private val task: ServerSyncTask<T, G>
    final override val objectType: Class<T>
    val context: Context
    /**
     * Taken from the session in sync; syncFinished, chunked page processing and upload paging all
     * launch on it.
     */
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var downloadManager: ServerDownloadManager<T, G>

    /**
     * Checked for cancellation before each stage, so a cancelled session stops the sync at the
     * next stage boundary.
     */
    @JvmField
    protected var session: ServerSyncSession? = null

    constructor(
        retrofit: Retrofit,
        context: Context,
        databaseHelper: GarvelinDatabaseHelper?,
        objectType: Class<T>,
        gsonClass: Class<G>,
        config: ServerSyncConfig,
        dataHandler: DataHandler
    ) {
        this.context = context
        this.databaseHelper = databaseHelper
        this.objectType = objectType
        this.config = config
        this.dataHandler = dataHandler
        // One task instance serves both the download manager and the upload posts.
        this.task = ServerSyncTask<T, G>(retrofit, context, this.databaseHelper, objectType, gsonClass, this.config)
        this.objectTypeName = objectType.simpleName
    }


    /**
     * Maps a progress tag to its listener callback. The error tags expect the throwable that
     * publishProgress builds from its second argument. PUT_SUCCESS always ends the sync, and
     * GET_SUCCESS ends it only for download-only syncs.
     */
    internal fun invokeListener(tag: ProgressTag, value: Throwable?) {
        when (tag) {
            ProgressTag.PRE_EXECUTE -> this.listener?.onPreExecute()
            ProgressTag.GET_SUCCESS -> {
                this.listener?.onGetSuccess()
                // Might as well end the sync if we are not doing upload.
                // Upload also ends the sync at the end if it happens.
                if (!doesUpload)
                    syncFinished()
            }
            ProgressTag.GET_ERROR -> this.listener?.onGetError(value!!)
            ProgressTag.DB_ERROR -> this.listener?.onDatabaseError(value!!)
            ProgressTag.PUT_SUCCESS -> {
                this.listener?.onPutSuccess()
                syncFinished()
            }
            ProgressTag.PUT_ERROR -> this.listener?.onPutError(value!!)
            else -> {
            }
        }
    }

    /**
     * Only these five types get a missing syncTimestamp filled in before upload.
     */
    private fun isAddEventObjectWithSyncTimestamp(obj: T): Boolean {
        return when (obj) {
            is GKBiometricData, is GKFood, is GKInsulin, is GKMedication, is GKNote -> true
            else -> false
        }
    }

    /**
     * Runs before the database transaction, so for insulin the guid lookup still tells which
     * objects are new. Validic objects refresh their data field, and insulins with no stored row
     * are broadcast. If dao is null, every insulin counts as new.
     */
    @Throws(SQLException::class)
    private fun postProcessNewOrUpdatedObjects(toCreateOrUpdate: List<T>, dao: Dao<T, String>?) {
        if (GKValidicObject::class.java.isAssignableFrom(objectType)) {
            for (obj in toCreateOrUpdate) {
                (obj as GKValidicObject?)?.updateDataField()
            }

        }

        // Filter out any insulin that we already have
        if (GKInsulin::class.java.isAssignableFrom(objectType)) {
            val filteredList = ArrayList<T>()

            for (insulin in toCreateOrUpdate.filterNotNull()) {
                val storedObject = dao?.queryForId(insulin.guid)
                if (storedObject == null) filteredList.add(insulin)
            }
            if (filteredList.isNotEmpty()) {
                dataHandler.broadcastNewInsulins(filteredList as List<GKInsulin>)
            }
        }
    }

    /**
     * Splits one page or chunk into writes and deletes. If there is no stored copy and the object
     * is live, it is created. If there is no stored copy and it is soft-deleted, it is dropped. A
     * stored copy of a soft-deleted object is marked and deleted. A stored copy of a live object
     * receives copyFrom and is written. Without conflict resolution or a dao, nothing is looked
     * up. Example: A is new, B is soft-deleted and stored, C is stored; toCreateOrUpdate becomes
     * [A, stored C updated] and toDelete becomes [stored B].
     */
    internal fun processResults(helper: GarvelinDatabaseHelper?,
                               dao: Dao<T, String>?,
                               performConflictResolution: Boolean,
                               results: List<T>) {
        var storedObject: T?

        val toCreateOrUpdate = ArrayList<T>()
        val toDelete = ArrayList<T>()
        for (obj in results) {
            storedObject = null
            if (performConflictResolution && dao != null) {
                storedObject = dao.queryForId(obj.guid)
            }

            if (storedObject == null) {
                if (!obj.softDeleted) {
                    toCreateOrUpdate.add(obj)
                }
            } else {
                if (obj.softDeleted) {
                    toDelete.add(storedObject)
                }
                else {
                    storedObject?.copyFrom(obj)
                    toCreateOrUpdate.add(storedObject!!)
                }
            }
        }

        postProcessNewOrUpdatedObjects(toCreateOrUpdate, dao)

        // All writes and deletes of this list share one transaction, so they are committed or
        // rolled back together.
        TransactionManager.callInTransaction(helper?.connectionSource) {
            for (obj in toCreateOrUpdate) {
                helper?.createOrUpdate(context, obj, false)
            }
            for (obj in toDelete) {
                helper?.markForDeletion(context, obj)
                helper?.deleteObject(obj)
            }
            // The transaction result is not used.
            null
        }

        // The type-specific handlers run only after the transaction and receive the objects that
        // were just written.
        if (GKReadingEntry::class.java.isAssignableFrom(objectType)) {
            dataHandler.performHypoDetection(toCreateOrUpdate as List<GKReadingEntry>, helper)
        }

        if (GKInsulinPenAlarm::class.java.isAssignableFrom(objectType)) {
            dataHandler.broadcastNewPenAlarms(toCreateOrUpdate as List<GKInsulinPenAlarm>)
        }

        // Goal migration also depends on the redesign flag read from GKConfig.
        if (GKGoal::class.java.isAssignableFrom(objectType) && GKConfig.isRedesign(context)) {
            dataHandler.performGoalMigration(toCreateOrUpdate as List<GKGoal>, helper)
        }
    }

    /**
     * params[0] is the tag and an optional params[1] is a String or a Throwable; a String is
     * wrapped in a Throwable. Nothing is reported once the session is cancelled. With no listener,
     * the sync still ends on PUT_SUCCESS, or on GET_SUCCESS when there is no upload, mirroring
     * invokeListener.
     */
    override suspend fun publishProgress(vararg params: Any) {
        session?.let {
            if (it.isCancelled) return
        }

        val tag = params[0] as ProgressTag

        if (listener == null) {
            if (tag == ProgressTag.PUT_SUCCESS) {
                syncFinished()
            } else if (tag == ProgressTag.GET_SUCCESS && !doesUpload) {
                syncFinished()
            }
            return
        }

        val throwable = when {
            params.size > 1 -> { if (params[1] is String) Throwable(params[1] as String) else params[1] as Throwable }
            else -> { null }
        }

        // For an Activity context the callbacks run on the main thread; otherwise they run on the
        // calling coroutine's thread.
        if (context is Activity) {
            withContext(Dispatchers.Main) { invokeListener(tag, throwable) }
        } else {
            invokeListener(tag, throwable)
        }
    }

    //region V2SyncManager
    override suspend fun sync(session: ServerSyncSession, listener: ServerSyncListener?) {
        // Session, listener and scope must be stored before anything else, because every later
        // stage reads them.
        this.session = session
        this.listener = listener
        coroutineScope = session.coroutineScope

        this.session?.let {
            if (it.isCancelled) {
                logger.i("$objectTypeName sync cancelled")
                return
            }
        }

        stopWatch = Stopwatch.start(objectTypeName)
        publishProgress(ProgressTag.PRE_EXECUTE)

        // Set before the download starts, so GET_SUCCESS handling knows whether an upload follows.
        doesUpload = config.syncMode != ServerSyncConfig.Mode.DOWNLOAD
        downloadManager = ServerDownloadManager<T, G>(task, this.session, objectType, config, this)
        // The download manager drives the rest of the sync through onePageDownloaded and
        // downloadFinished.
        downloadManager.download()
    }

    override suspend fun downloadFinished() {
        uploadNewlyCreatedOrUpdatedLocalObjects()
    }

    override suspend fun onePageDownloaded(response: ServerSyncTask.BaseResponse<T>) {
        updateDatabase(response)
    }

    /**
     * While more pages are pending this is a no-op. Otherwise it tells the session that this type
     * has finished and asks it to start the next one, on the session scope.
     */
    private fun syncFinished() {
        if (!downloadNextPage) {
            coroutineScope.launch {
                session?.syncFinished(this@ServerSyncManager, objectType)
                session?.downloadNext(this@ServerSyncManager, objectType)
            }
        }
    }

    private suspend fun downloadOnePage() {
        downloadManager.downloadOnePage()
    }

    /**
     * Handles one downloaded page. It returns early when the session is cancelled or the write
     * fails, and a failed write has already published DB_ERROR.
     */
    private suspend fun updateDatabase(response: ServerSyncTask.BaseResponse<T>) {
        session?.let {
            if (it.isCancelled) {
                logger.i("$objectTypeName DB cancelled")
                return
            }
        }

        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
        }

        val didUpdate = updateDatabaseWithResponseObjects(databaseHelper, response)

        if (!didUpdate) {
            return
        }

        // The paging parameters advance only after a successful write, so a page that failed is
        // requested again later rather than skipped.
        GetParamManager.lastUpdatedAt().put(context, objectType, response.lastUpdatedAt)
        GetParamManager.lastGuid().put(context, objectType, response.lastGuid)

        if (!response.lastPage) {
            downloadNextPage = true
        } else {
            downloadNextPage = false
            // downloadNextPage is already false here, so GET_SUCCESS can end a download-only sync.
            publishProgress(ProgressTag.GET_SUCCESS)

            if (doesUpload) {
                uploadNewlyCreatedOrUpdatedLocalObjects()
            }
        }

        // Requests the following page, whose response comes back through onePageDownloaded.
        if (downloadNextPage) {
            downloadOnePage()
        }
    }

    /**
     * True when any row is flagged updatedByClient; a database error counts as nothing to upload.
     */
    override fun willUpload(): Boolean {
        return try {
            val objects = getNewlyUpdatedObjects()
            objects != null && !objects.isEmpty()
        } catch (e: SQLException) {
            false
        }
    }

    /**
     * Weights this type's share of overall progress. The weight is 0.9 when GKEgv or GKPumpReading
     * is assignable to objectType, 0.5 for GKBolus, GKBasal or GKReading, and 0.1 otherwise. POST
     * uses the same weight as GET.
     */
    override val complexProcessComponents: List<ComplexProcessComponent> get() {
        val getParticipation = when {
            objectType.isAssignableFrom(GKEgv::class.java) ||
                objectType.isAssignableFrom(GKPumpReading::class.java) -> { 0.9 }
            objectType.isAssignableFrom(GKBolus::class.java) ||
                objectType.isAssignableFrom(GKBasal::class.java) ||
                objectType.isAssignableFrom(GKReading::class.java) -> { 0.5 }
            else -> { 0.1 }
        }

        var components: MutableList<ComplexProcessComponent>
        components = ArrayList()

        // DOWNLOAD mode gives only GET, UPLOAD mode gives only POST, and any other mode gives
        // both.
        if (config.syncMode != Mode.DOWNLOAD) {
            val postParticipation = getParticipation
            components.add(object : ComplexProcessComponent {
                override val tag: String? get() {
                    return "${objectType.simpleName}_POST"
                }
                override val participationValue: Double get() {
                    return postParticipation
                }
            })
        }

        if (config.syncMode != Mode.UPLOAD) {
            // Inserted at index 0 so GET precedes POST. Example: GKBolus with both modes gives
            // [GKBolus_GET 0.5, GKBolus_POST 0.5].
            components.add(0, object : ComplexProcessComponent {
                override val tag: String? get() {
                    return "${objectType.simpleName}_GET"
                }
                override val participationValue: Double get() {
                    return getParticipation
                }
            })

        }

        return components
    }

    /**
     * A page with fewer than CHUNK_SIZE results is processed inline. A larger page is split into
     * chunks, each processed in its own async job on the session scope and handed to
     * ParallelManager.execute; 2500 results give chunks of 1000, 1000 and 500. An exception thrown
     * here, including one from null results, publishes DB_ERROR, records the message and returns
     * false.
     */
    suspend protected open fun updateDatabaseWithResponseObjects(
        databaseHelper: GarvelinDatabaseHelper?,
        response: ServerSyncTask.BaseResponse<T>): Boolean {

        try {
            val dao = databaseHelper?.getDaoForClass(objectType)
            val performConflictResolution = config.performConflictResolution()

            val results = response.results!!
            results.let {
                if (it.size < CHUNK_SIZE) {
                    processResults(databaseHelper, dao, performConflictResolution, it)
                } else {
                    var deferredArray = ArrayList<Deferred<Unit>>()
                    for (chunk in it.chunked(CHUNK_SIZE)) {
                        deferredArray.add(coroutineScope.async {
                            processResults(databaseHelper, dao, performConflictResolution, chunk)
                        })
                    }

                    logger.d("Parallel started for: ${objectType.simpleName}")
                    ParallelManager.execute(deferredArray, { logger.d("Parallel finished for: ${objectType.simpleName}") })
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            publishProgress(ProgressTag.DB_ERROR, e)
            EventLogging.putOneShotParameter(EventProperty.SERVER_SYNC_V2_ERROR, e.localizedMessage ?: "")
        }
        return false
    }

    /**
     * If no rows are flagged for upload, it publishes PUT_SUCCESS, which ends the sync. Otherwise
     * it stamps missing sync timestamps and starts paging from index 0.
     */
    private suspend fun uploadNewlyCreatedOrUpdatedLocalObjects() {
        session?.let {
            if (it.isCancelled) {
                logger.i("$objectTypeName PUT cancelled")
                return
            }
        }

        try {
            val allObjects = getNewlyUpdatedObjects()
            if (allObjects == null || allObjects.isEmpty()) {
                publishProgress(ProgressTag.PUT_SUCCESS)
                return
            } else {
                // set a missing sync timestamp to now
                val serverOffset = dataHandler.getServerOffset(context)
                for (obj in allObjects) {
                    if (obj.syncTimestamp == null && !obj.softDeleted &&
                            this.isAddEventObjectWithSyncTimestamp(obj)) {
                        // The timestamp is set on the in-memory object using the server offset,
                        // and that object is the one posted. A warning and a crash report record
                        // each case.
                        obj.setSyncTimestampToNow(context, serverOffset)
                        val jsonElement = obj.getJsonElement(context)
                        val msg = "Found a GKEvent object with null syncTimestamp:\n${jsonElement?.toString()}"
                        logger.w(msg)
                        EventLogging.logCrashlyticsException(Exception(msg))
                    }
                }

                uploadOnePage(allObjects, 0)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
            // The message is passed as a String, which publishProgress wraps in a Throwable.
            publishProgress(ProgressTag.DB_ERROR, e.localizedMessage ?: "")
            EventLogging.putOneShotParameter(EventProperty.SERVER_SYNC_V2_ERROR, e.localizedMessage ?: "")
        }
    }

    /**
     * Posts allObjects in windows of UPLOAD_PAGE_SIZE; 12000 objects go as [0,5000), [5000,10000)
     * and [10000,12000), and the last window is the last page. The batch is marked only after a
     * successful post, so unsent rows stay flagged. A failure in either step publishes PUT_ERROR
     * and stops, leaving later pages unsent and the sync without PUT_SUCCESS.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun uploadOnePage(allObjects: List<T>, index: Int) {

        session?.let {
            if (it.isCancelled) {
                logger.i("$objectTypeName PUT cancelled")
                return
            }
        }

        var lastIndex: Int = Math.min(index + UPLOAD_PAGE_SIZE, allObjects.size)
        val batch = allObjects.subList(index, lastIndex)

        val isLastPage = (lastIndex >= allObjects.size)

        try {
            task.post(batch)
        } catch (e: Exception) {
            val msg = "Error while updating $objectTypeName: ${e.localizedMessage}"
            logger.e(msg)
            publishProgress(ProgressTag.PUT_ERROR, e)
            EventLogging.putOneShotParameter(EventProperty.SERVER_SYNC_V2_ERROR, e.localizedMessage ?: "")

            return
        }
        val msg = "Sent ${batch.size} $objectTypeName"
        logger.i(msg)

        try {
            markUpdatedObjectsAsUploaded(batch)
            logger.i("Marked $objectTypeName as updated.")
        } catch (e: Exception) {
            val msg = "Error while updating $objectTypeName: $e"
            logger.e(msg)
            publishProgress(ProgressTag.PUT_ERROR, e)
            EventLogging.putOneShotParameter(EventProperty.SERVER_SYNC_V2_ERROR, e.localizedMessage ?: "")

            return
        }

        if (!isLastPage) {
            // The next page starts as a new coroutine on the session scope rather than being
            // awaited here.
            coroutineScope.launch {
                uploadOnePage(allObjects, lastIndex)
            }
        } else {
            // On the last page, every type except GKSyncEvent is registered for the session's
            // second phase, unless this is a CachedDataServerSyncManager.
            if (objectType != GKSyncEvent::class.java && this !is CachedDataServerSyncManager<*, *>) {
                session?.addSecondPhaseManager(this)
            }
            publishProgress(ProgressTag.PUT_SUCCESS)
            EventLogging.unionOneShotParameter(EventProperty.SYNCED_OBJECTS, objectTypeName)
        }
    }

    /**
     * Returns every row whose updatedByClient column is true, or null when no dao is available.
     */
    @Throws(SQLException::class)
    protected open fun getNewlyUpdatedObjects(): List<T>? {
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
        }
        val dao = databaseHelper?.getDaoForClass(objectType) ?: return null

        val query = dao.queryBuilder()
                .where()
                .eq("updatedByClient", true)
                .query()

        return query

    }

    /**
     * Passes the posted batch to DaoBatchSetUpdatedByClient with the value false; updatedByClient
     * is the flag that getNewlyUpdatedObjects filters on.
     */
    @Throws(Exception::class)
    protected open fun markUpdatedObjectsAsUploaded(objects : List<T>?) {
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
        }
        val dao = databaseHelper?.getDaoForClass(objectType)

        DatabaseHelper.DaoBatchSetUpdatedByClient<T>().run(context, dao, objects, false)
    }

    /**
     * Gives subclasses access to the private handler.
     */
    protected fun getDataHandler(): DataHandler {
        return dataHandler
    }
//endregion

    interface DataHandler {
        /**
         * Called from postProcessNewOrUpdatedObjects with insulins whose guid was not yet stored.
         */
        fun broadcastNewInsulins(insulins: List<GKInsulin>)
        /**
         * Called with every pen alarm written from a page or chunk.
         */
        fun broadcastNewPenAlarms(penAlarms: List<GKInsulinPenAlarm>)
        fun getLocalUser(): GKUser?
        fun isKiosk(): Boolean
        fun isKioskNewUser(): Boolean
        fun storeLocalUser(user: GKUser?, isKiosk: Boolean)
        fun getKioskUnitPreference(): BloodGlucoseUnits
        fun storeGuardianEmail(email: String)
        fun storeGuardianConsented(consented: Boolean)
        fun storeIsMinor(isMinor: Boolean)
        fun getEnrollmentCompletedTimestamp(): Long
        /**
         * Called after the transaction commits with the written reading entries; an SQLException
         * from it propagates out of processResults.
         */
        @Throws(SQLException::class)
        fun performHypoDetection(entries: List<GKReadingEntry>, helper: GarvelinDatabaseHelper?)
        /**
         * Called only when the redesign flag is on.
         */
        fun performGoalMigration(goals: List<GKGoal>, helper: GarvelinDatabaseHelper?)
        fun addValidicDevices(user: GKUser?)
        /**
         * Used when stamping missing sync timestamps before upload.
         */
        fun getServerOffset(context: Context): Long
    }

    /**
     * CHUNK_SIZE is both the threshold and the chunk length for parallel page processing, and
     * UPLOAD_PAGE_SIZE is the number of objects per POST.
     */
    companion object {
        const val CHUNK_SIZE: Int = 1000
        const val UPLOAD_PAGE_SIZE: Int = 5000

        @JvmField
        val logger: Logging = Logging.getLoggerForThisClass()
    }
}
