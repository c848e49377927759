/*
 * Drives a queue of V2SyncManager objects through one session: sync() broadcasts START, registers
 * the session in the shared activeSessions deque and launches syncAllManagers on a
 * Default-dispatcher scope. Each manager is started through syncManager, which records its type
 * name in startedObjects and hands it this session plus, outside the second phase, a
 * GenericServerSyncListener. The manager then calls back into downloadNext and syncFinished.
 * syncFinished records the name in finishedObjects and, from the flags and the sizes of the two
 * name queues, chooses between a user-first pass, the next batch, the sync event manager, the
 * second-phase queue or end(). end() and cancel() remove the session from activeSessions and
 * broadcast END or CANCELLED.
 */
package com.garvelin.serversync

import android.content.Context
import android.content.Intent

import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.networking.ComplexProcessComponent
import com.garvelin.networking.ComplexProcessProgressManager
import com.garvelin.util.Logging

import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.LinkedBlockingQueue

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

import retrofit2.Retrofit

/**
 * A server sync session that runs the given sync managers, tracks their progress and
 * broadcasts its start, end and cancel events.
 *
 * After a manager finishes, the next managers are triggered if there are any left.
 * If no managers are left, the sync event manager runs and the session ends.
 */
class ServerSyncSession(
    private val mContext: Context,
    managers: Collection<V2SyncManager<*>>,
    callerCoroutineScope: CoroutineScope,
    private val retrofitProvider: (context: Context) -> Retrofit,
    private val dataHandlerProvider: (context: Context) -> ServerSyncManager.DataHandler,
    listener: ServerSyncProgressListener?
) {

    /**
     * Inner sync listener class that listens to sync in the worker, aggregates its results and
     * sends them to the parent sync session listener.
     * */
    private class GenericServerSyncListener(
        private val clazz: Class<*>,
        private val listener: ServerSyncProgressListener?,
        private val components: List<ComplexProcessComponent>?,
        private val session: ServerSyncSession
    ) : ServerSyncListener {
        override fun onPreExecute() {
            listener?.onStart(clazz)
        }

        /**
         * Get and put success both report 100 for the current component, which makes update() drop
         * that component so later percents go to the following one.
         */
        override fun onGetSuccess() {
            update(FULL_PROGRESS)
        }

        /**
         * Get and put percents both go to whichever component is first in this type's remaining
         * list.
         */
        override fun onGetProgressUpdate(percent: Int) {
            update(percent)
        }

        /**
         * Get, database and put errors go only to the outer listener; they neither mark the type
         * finished nor change progress.
         */
        override fun onGetError(error: Throwable) {
            error(error)
        }

        override fun onDatabaseError(error: Throwable) {
            error(error)
        }

        override fun onPutSuccess() {
            update(FULL_PROGRESS)
        }

        override fun onPutProgressUpdate(percent: Int) {
            update(percent)
        }

        override fun onPutError(error: Throwable) {
            error(error)
        }

        /**
         * Applies newProgress to the first remaining component of this type and reports what the
         * progress manager returns; with no components it reports the manager's current progress
         * unchanged. Example: with components [A, B], a 100 from onGetSuccess completes A and
         * removes it, so a later onPutProgressUpdate(40) goes to B.
         */
        private fun update(newProgress: Int) {
            val progressChangeForComponent = if (components == null || components.firstOrNull() == null) {
                session.progressManager.getProgress()
            } else {
                val component = components.first()
                val updatedProgress = session.progressManager.update(component, newProgress)
                if (newProgress == FULL_PROGRESS && components.isNotEmpty()) {
                    // The list is the same object stored in the session's components map, so the
                    // removal shows there too.
                    @Suppress("UNCHECKED_CAST")
                    (components as ArrayList<ComplexProcessComponent>).remove(component)
                }
                updatedProgress
            }

            // A 100 is sent only together with the end() launch, when the progress manager is
            // complete and every started name has finished; otherwise values below 100 are
            // forwarded and a 100 is held back.
            if (session.progressManager.isComplete() && session.finishedObjects.size == session.startedObjects.size) {
                listener?.onUpdate(progressChangeForComponent, FULL_PROGRESS)
                session.coroutineScope.launch { session.end() }
            } else if (progressChangeForComponent < FULL_PROGRESS) {
                listener?.onUpdate(progressChangeForComponent, FULL_PROGRESS)
            }
        }

        private fun error(error: Throwable) {
            listener?.onError(error)
        }

        companion object {
            const val FULL_PROGRESS = 100
        }
    }

    /**
     * Random id that tags every broadcast of this session and that getActiveSession looks up.
     */
    val guid: String = UUID.randomUUID().toString()

    /**
     * Adding Dispatchers.Default keeps the caller's Job, so cancelling the caller's scope also
     * cancels coroutines launched here, while the work runs on the Default pool.
     */
    val coroutineScope: CoroutineScope = callerCoroutineScope + Dispatchers.Default

    /**
     * syncAllManagers checks this before starting a round, so managers already running are not
     * stopped by it.
     */
    var isCancelled: Boolean = false
        private set

    private var progressListener: ServerSyncProgressListener? = listener
    /**
     * Managers still waiting to start; rounds poll from it, and in the second phase it is replaced
     * by the secondPhaseManagers queue.
     */
    private var syncManagers: BlockingQueue<V2SyncManager<*>> = LinkedBlockingQueue(managers)
    /**
     * Filled through addSecondPhaseManager during the first phase; once swapped in it becomes null
     * and further adds do nothing.
     */
    private var secondPhaseManagers: BlockingQueue<V2SyncManager<*>>? = LinkedBlockingQueue()

    /**
     * Simple class names, not instances; the two queues are compared only by size to decide that
     * every started manager has finished.
     */
    private val startedObjects = ConcurrentLinkedQueue<String>()
    private val finishedObjects = ConcurrentLinkedQueue<String>()

    /**
     * When set and nothing is queued or unfinished, syncFinished goes straight to the second phase
     * and clears it.
     */
    private var didUploadSyncEvents: Boolean = false
    /**
     * Once true, managers start without a listener, so second-phase work sends no per-component
     * progress.
     */
    private var isSecondPhase: Boolean = false
    /**
     * Read across sessions by isSessionWithUploadActive.
     */
    private var containsUploadManager: Boolean = false
    /**
     * Taken out of the queue at init so it runs only from triggerSyncEvent; cleared after it is
     * started.
     */
    private var syncEventManager: V2SyncManager<GKSyncEvent>?
    private var processDefaults: Boolean = false
    /**
     * Highest finished/started ratio reported so far, so the percent from getProgress never goes
     * down when more managers start.
     */
    private var progress = 0.0

    /**
     * Per session: each session's init sets both, so progress updates from its listeners go to
     * that session's own manager.
     */
    private lateinit var components: ConcurrentMap<Class<*>, List<ComplexProcessComponent>>
    private lateinit var progressManager: ComplexProcessProgressManager

    /**
     * Order matters: the components map must exist before getComponentsForManagers writes into it,
     * and the progress manager is built from the full collection before getSyncEventManager
     * removes that manager from the queue, so its components still count in the overall progress.
     */
    init {
        startedObjects.clear()
        finishedObjects.clear()
        components = ConcurrentHashMap()
        progressManager = ComplexProcessProgressManager(getComponentsForManagers(managers))
        syncEventManager = getSyncEventManager()

        logger.i("ServerSyncSession init with guid : $guid")
    }

    /**
     * Builds the flat component list for the progress manager and stores each manager's list under
     * its object type; three per manager is only a capacity hint.
     */
    private fun getComponentsForManagers(managers: Collection<V2SyncManager<*>>): List<ComplexProcessComponent> {
        val components = ArrayList<ComplexProcessComponent>(3 * managers.size)
        managers.forEach {
            val manWithComp = it.complexProcessComponents
            this.components[it.objectType] = manWithComp
            components.addAll(manWithComp)
        }
        return components
    }

    fun didUploadSyncEvents() {
        didUploadSyncEvents = true
    }

    /**
     * Called from the listener when progress completes and from syncFinished. With an empty queue
     * and matching counts it starts the sync event manager if still held, then removes the
     * session, broadcasts END and completes in the same call; with managers still queued it only
     * starts the sync event manager.
     */
    private suspend fun end() {
        if (syncManagers.isEmpty() && finishedObjects.size == startedObjects.size) {
            triggerSyncEvent()
            activeSessions.remove(this)
            sendSessionEvent(Event.END)
            syncCompleted()
        } else if (finishedObjects.size == startedObjects.size) {
            // if all started + finished and we still have syncmanagers trigger sync event
            triggerSyncEvent()
        }
    }

    /**
     * With no local user, a user manager runs alone and processDefaults makes syncFinished call
     * this again afterwards; otherwise the batch logic runs. containsUploadManager is recomputed
     * from the current queue each round.
     */
    private suspend fun syncAllManagers() {
        if (!syncManagers.isEmpty() && !isCancelled) {
            // mark whether this session contains upload of any manager
            containsUploadManager = syncManagers.map { it.willUpload() }.any { it }
            dataHandlerProvider(mContext).let { dataHandler ->
                // if there is no local user on device, sync the user first
                if (dataHandler.getLocalUser() == null) {
                    processDefaults = true
                    syncManager(
                        ServerSyncManagerFactory.getManager(
                            GKUser::class.java,
                            retrofitProvider(mContext),
                            mContext,
                            dataHandler
                        )
                    )
                } else {
                    // if not start syncing managers
                    syncBatchOfManagersInParallel()
                }
            }
        }
    }

    private suspend fun syncBatchOfManagersInParallel() {
        // device managers are processed before the other managers
        val firstPriorityManager = syncManagers.find {
            // A device-type manager runs alone with processDefaults set, so its finish starts a
            // new round; two queued device managers therefore run one after another.
            it.objectType == GKMeter::class.java || it.objectType == GKInsulinPen::class.java || it.objectType == GKPump::class.java || it.objectType == GKCgm::class.java
        }
        firstPriorityManager?.let {
            logger.d("Process ${it.objectType.simpleName} object before device data")
            processDefaults = true
            syncManagers.remove(it)
            syncManager(it)

            return
        }

        // Up to five managers per round; listOfNotNull drops the nulls poll returns on a shorter
        // queue, so with two queued only two async jobs start.
        val firstBatchOfManagers = listOfNotNull(
            syncManagers.poll(),
            syncManagers.poll(),
            syncManagers.poll(),
            syncManagers.poll(),
            syncManagers.poll(),
        ).map { coroutineScope.async { syncManager(it) } }

        ParallelManager.execute(firstBatchOfManagers) {
            logger.i("Parallel finished for the first batch")
        }
    }

    private suspend fun syncCompleted() {
        // Runs on Main so onComplete reaches the listener there; nulling the listener afterwards
        // stops the session's own later onUpdate calls.
        withContext(Dispatchers.Main) {
            if (syncManagers.isEmpty()) {
                progressListener?.onComplete()
                progressListener = null
            }
        }
    }

    private suspend fun <T> syncManager(manager: V2SyncManager<T>) {
        // The type is counted as started before sync is called, so a finish arriving during sync
        // already finds it counted.
        startedObjects.add(manager.objectType.simpleName)
        val genericServerSyncListener = if (!isSecondPhase) {
            val clazz = manager.objectType
            GenericServerSyncListener(clazz, progressListener, components[clazz], this)
        } else {
            null
        }

        manager.sync(this, genericServerSyncListener)
    }

    private suspend fun triggerSyncEvent() {
        // Runs the sync event manager held aside at init, then clears it so later calls do
        // nothing.
        syncEventManager?.let {
            syncManager(it)
            syncEventManager = null
        }
    }

    private fun getSyncEventManager(): V2SyncManager<GKSyncEvent>? {
        // Matches by simple class name and takes only the first match; removing during iteration
        // is allowed by LinkedBlockingQueue's weakly consistent iterator, and the loop returns
        // right after.
        for (manager in syncManagers) {
            if (manager.objectType.simpleName == GKSyncEvent::class.java.simpleName) {
                syncManagers.remove(manager)
                @Suppress("UNCHECKED_CAST")
                return manager as V2SyncManager<GKSyncEvent>
            }
        }
        return null
    }

    suspend fun <T> downloadNext(
        @Suppress("UNUSED_PARAMETER") manager: V2SyncManager<*>,
        @Suppress("UNUSED_PARAMETER") objectType: Class<T>
    ) {
        // Both arguments are ignored; each call starts just the next queued manager, outside the
        // batch logic.
        syncNextManager()
    }

    suspend fun <T> syncFinished(manager: V2SyncManager<*>, @Suppress("UNUSED_PARAMETER") objectType: Class<T>) {
        // Added and compared under one lock, so of managers finishing at once only the last one
        // sees every started manager finished and goes on to the next batch.
        val allFinished = synchronized(finishedObjects) {
            finishedObjects.add(manager.objectType.simpleName)
            finishedObjects.size == startedObjects.size
        }

        // Ratio progress: with 2 of 4 started names finished this reports 50.
        progressListener?.onUpdate(this.getProgress(), 100)

        // start first round of sync managers in parallel if user is processed
        if (processDefaults) {
            processDefaults = false
            syncManagers.remove(manager)
            syncAllManagers()
            return
        }

        // With managers queued and all finished, the next round starts. Otherwise end() runs,
        // unless the event manager is gone, the queue empty, all finished and second-phase
        // managers wait; then those become the queue. Example: queue empty, 4 of 4 finished, event
        // manager already run, two second-phase managers, so phase two starts with them. When
        // didUploadSyncEvents is set, the event-manager check is skipped.
        if (!didUploadSyncEvents || !syncManagers.isEmpty() || !allFinished) {
            if (!syncManagers.isEmpty() && allFinished) {
                syncAllManagers()
            } else if (syncEventManager != null || !syncManagers.isEmpty() || secondPhaseManagers == null || secondPhaseManagers!!.isEmpty() || !allFinished) {
                // wait for sync events to finish or all other managers
                end()
            } else {
                secondPhaseManagers?.let {
                    syncManagers = it
                    secondPhaseManagers = null
                    isSecondPhase = true
                    syncAllManagers()
                }
            }
        } else {
            // clear the flag to make sure that we check other managers
            didUploadSyncEvents = false
            secondPhaseManagers?.let {
                syncManagers = it
                secondPhaseManagers = null
                isSecondPhase = true
                syncAllManagers()
            }
        }
    }

    private suspend fun syncNextManager() {
        // Nothing happens on an empty queue, since poll returns null.
        syncManagers.poll()?.let {
            syncManager(it)
        }
    }

    fun addSecondPhaseManager(manager: V2SyncManager<*>) {
        secondPhaseManagers?.add(manager)
    }

    /**
     * Only sets the flag, deregisters and broadcasts; running managers keep going, but no further
     * round starts.
     */
    fun cancel() {
        logger.i("Cancelling session: $guid")
        isCancelled = true
        activeSessions.remove(this)
        sendSessionEvent(Event.CANCELLED)
    }

    /**
     * Registering before launching makes isSessionActive true as soon as this returns.
     */
    fun sync() {
        sendSessionEvent(Event.START)
        activeSessions.add(this)
        coroutineScope.launch { syncAllManagers() }
    }

    /**
     * A new ratio is kept only if higher and both values are at most 1. Example: 3 of 4 gives 75;
     * if a fifth manager starts, 3 of 5 = 0.6 is ignored and 75 is reported again.
     */
    private fun getProgress() : Int {
        val newProgress = finishedObjects.size.toDouble() / startedObjects.size
        if (progress < newProgress && progress <= 1.0 && newProgress <= 1.0 ) {
            progress = newProgress
        }

        return (progress * 100).roundToInt()
    }

    private fun sendSessionEvent(event: String) {
        logger.d("Session event: $event")
        // Broadcasts an implicit Intent carrying the session guid and one of the Event strings as
        // extras.
        val intent = Intent("garvelin_action_server_sync_v2_session")
        intent.putExtra("sessionGuid", guid)
        intent.putExtra("sessionEvent", event)
        mContext.sendBroadcast(intent)
    }

    object Event {
        const val START = "start"
        const val CANCELLED = "cancelled"
        const val END = "end"
    }

    companion object {

        /**
         * Shared by all sessions; cancelLastActiveSession acts on the most recently added one.
         */
        private val activeSessions: ConcurrentLinkedDeque<ServerSyncSession> = ConcurrentLinkedDeque<ServerSyncSession>()

        val logger: Logging = Logging.getLoggerForThisClass()

        @JvmStatic
        fun cancelLastActiveSession() {
            logger.i("Canceling session with guid : ${activeSessions.lastOrNull()?.guid}")
            activeSessions.lastOrNull()?.cancel()
        }

        fun getActiveSession(guid: String): ServerSyncSession? {
            return activeSessions.find { it.guid == guid }
        }

        val isSessionActive: Boolean
            get() {
                return !activeSessions.isEmpty()
            }

        /**
         * True if any registered session's last computed queue held a manager whose willUpload()
         * returned true.
         */
        val isSessionWithUploadActive: Boolean get() = activeSessions.any { it.containsUploadManager }
    }

    interface ServerSyncProgressListener {

        fun onStart(clazz: Class<*>)

        fun onError(error: Throwable)

        /**
         * The session always passes 100 as totalOfUpdates, so percentage is on a 0 to 100 scale.
         */
        fun onUpdate(percentage: Int, totalOfUpdates: Int)

        fun onComplete()
    }

}
