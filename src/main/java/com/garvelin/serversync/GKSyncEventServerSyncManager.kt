/*
 * Uploads sync events either from a list given at construction or from the sync event table.
 * getNewlyUpdatedObjects picks the source: it returns the stored list if there is one, or else
 * every row of the table. After upload, markUpdatedObjectsAsUploaded works only in table mode. For
 * each event's device, it copies the current read indices into the matching "last" fields and
 * saves the device. It then deletes the uploaded events in one transaction.
 */
package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.j256.ormlite.misc.TransactionManager

import java.sql.SQLException
import java.util.concurrent.Callable

import retrofit2.Retrofit

internal class GKSyncEventServerSyncManager : ServerSyncManager<GKSyncEvent, GKSyncEvent.GKSyncEventGson> {

    /**
     * A non-null value selects list mode, and both overrides branch on it.
     */
    private var eventList: List<GKSyncEvent>? = null

    constructor(retrofit: Retrofit, context: Context, databaseHelper: DatabaseHelper?, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler) : super(retrofit, context, databaseHelper, GKSyncEvent::class.java, GKSyncEvent.GKSyncEventGson::class.java, config, dataHandler)

    constructor(retrofit: Retrofit, context: Context, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler, events: Collection<GKSyncEvent>) : this(retrofit, context, null, config, dataHandler) {
        // The events are copied into a new list, so later changes to the caller's collection are
        // not seen.
        this.eventList = ArrayList(events)
    }

    @Throws(SQLException::class)
    override fun getNewlyUpdatedObjects(): List<GKSyncEvent>? {
        // The session is told on every call, before either source is chosen.
        session?.didUploadSyncEvents()
        eventList?.let {
            return it
        }
        // The helper is fetched on demand when the manager was built without one.
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
        }
        databaseHelper?.getDaoForClass(GKSyncEvent::class.java)?.let {
            return it.queryForAll()
        }
        return null
    }

    @Throws(Exception::class)
    override fun markUpdatedObjectsAsUploaded(list: List<GKSyncEvent>?) {
        // In list mode this method does nothing: no device is updated and no row is deleted.
        if (eventList == null) {
            if (databaseHelper == null) {
                databaseHelper = DatabaseHelper.getHelper(context) as DatabaseHelper
            }

            // The list must be non-null here, or !! throws a NullPointerException.
            for (event in list!!) {
                var syncDevice: GKSyncDevice? = null
                databaseHelper?.also { syncDevice = it.getDeviceForSyncEvent(event) }
                // An event without a device is skipped here but is still deleted below.
                if (syncDevice == null) {
                    logger.d("No sync device found for event: ${event.guid}")
                    continue
                }

                logger.d("Updating last indices for device: ${syncDevice!!.source}")
                syncDevice.let {
                    // A meter only advances its reading index; for example, nextReadingIndex 42
                    // sets lastNextReadingIndex to 42.
                    if (it is GKMeter) {
                        it.lastNextReadingIndex = it.nextReadingIndex
                        databaseHelper!!.createOrUpdate(context, it)
                    } else if (it is GKCgm) {
                        logger.d("Reverting GKCgm ${it.guid} old: ${it.nextEgvIndex}, new: ${it.lastNextEgvIndex}")
                        // A CGM copies its EGV, event and reading indices, while devices of any
                        // other type are left unchanged.
                        it.lastNextEgvIndex = it.nextEgvIndex
                        it.lastNextEventIndex = it.nextEventIndex
                        it.lastNextReadingIndex = it.nextReadingIndex
                        databaseHelper?.run { createOrUpdate(context, it) }
                    }
                }
            }

            // Removes the events in list from the sync event table inside one transaction.
            TransactionManager.callInTransaction(databaseHelper?.connectionSource, Callable<Void?> {
                // The whole list is deleted, including events that had no device.
                databaseHelper?.syncEventDao?.delete(list)
                null
            })
        }
    }

}
