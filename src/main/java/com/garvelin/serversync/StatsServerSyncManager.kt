/*
 * Downloads one type of stats objects from the server and stores them in the local database, as
 * one step of a larger sync session. The task built at construction fetches the objects; sync()
 * then writes them in a single transaction and tells the session this type is done. Session,
 * listener and database helper are held as mutable state set during sync(), so sync() must run
 * before any method that uses them. Nothing is ever uploaded.
 */
package com.garvelin.serversync

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.networking.ComplexProcessComponent
import com.j256.ormlite.misc.TransactionManager
import retrofit2.Retrofit
import java.sql.SQLException
import java.util.ArrayList
import java.util.concurrent.Callable

class StatsServerSyncManager<T : GKNonSsv2Object, G: GKNonSsv2Object.GKNonSsv2ObjectGson> (
        retrofit: Retrofit?,
        context: Context,
        override val objectType: Class<T>,
        gsonClass: Class<G>,
        nonSsv2SyncParams: NonSsv2SyncParams,
        dataHandler: ServerSyncManager.DataHandler
): V2SyncManager<T> {

    private val task: StatsServerSyncTask<T, G>
    private val context: Context
    private val params: NonSsv2SyncParams

    private var session: ServerSyncSession? = null
    private var databaseHelper: DatabaseHelper? = null
    private var listener: ServerSyncListener? = null

    init {
        this.context = context
        this.params = nonSsv2SyncParams
        // A null Retrofit fails here at construction with a NullPointerException.
        task = StatsServerSyncTask(retrofit!!, context, objectType, gsonClass, nonSsv2SyncParams, dataHandler)
    }

    private suspend fun syncFinished() {
        // The session is only assigned in sync(), so calling this earlier throws.
        session!!.syncFinished(this, objectType)
    }

    override fun willUpload(): Boolean {
        // This manager only downloads, so the session never expects an upload from it.
        return false
    }

    private fun updateDatabaseWithResponseObjects(databaseHelper: DatabaseHelper?, objects: List<GKNonSsv2Object>) {
        try {
            // The delete and all writes share one transaction, so any exception rolls back
            // everything, including the cleared patterns.
            TransactionManager.callInTransaction(databaseHelper!!.connectionSource,
                    object : Callable<Void> {
                        @Throws(SQLException::class)
                        override fun call(): Void? {
                            // Stored patterns of this data type are cleared before the new ones are written
                            if (GKPatternsObjectFromServer::class.java.isAssignableFrom(objectType) &&
                                params is PatternsServerSyncParams) {
                                @Suppress("UNCHECKED_CAST")
                                databaseHelper.deletePatternsByType(objectType as Class<out GKPatternsObjectFromServer>, (params as PatternsServerSyncParams).dataType)
                            }
                            for (`object` in objects) {
                                databaseHelper.createOrUpdate(context, `object`)
                            }
                            return null
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
            EventLogging.putOneShotParameter(EventLoggingConstants.EventProperty.SERVER_SYNC_V2_ERROR, e.localizedMessage ?: "")
            // The error is reported but not rethrown, so sync() still goes on to syncFinished().
            listener?.onDatabaseError(e)
        }

    }

    override val complexProcessComponents: List<ComplexProcessComponent> get() {
        val components = ArrayList<ComplexProcessComponent>()
        // A single component whose tag joins the type name and "_GET", weighted 0.1, for example
        // "Steps_GET".
        components.add(object: ComplexProcessComponent {
            override val tag: String
                get() = objectType.simpleName + "_GET"

            override val participationValue: Double
                get() = 0.1
        })
        return components
    }

    override suspend fun sync(session: ServerSyncSession, listener: ServerSyncListener?) {
        this.session = session
        this.listener = listener
        try {
            // If the fetch fails, control jumps to onGetError and the session is never told this
            // type finished.
            val objects = task.get()
            if (databaseHelper == null) {
                // The helper is fetched once and reused on later syncs.
                databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
            }
            updateDatabaseWithResponseObjects(databaseHelper!!, objects)
            syncFinished()
        } catch (e: Exception) {
            ServerSyncManager.logger.e("error: " + e.localizedMessage)
            this.listener?.onGetError(e)
        }
    }
}
