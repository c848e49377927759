/*
 * Supplies a fixed, caller-given collection of objects to the base sync manager as the upload set,
 * with no database helper; nothing is recorded after upload, so every call returns the same
 * objects.
 */
package com.garvelin.serversync

import android.content.Context

import com.garvelin.data.gkmodels.GKObject

import java.sql.SQLException

import retrofit2.Retrofit

internal class CachedDataServerSyncManager<T : GKObject, G : GKObject.GKObjectGson>(retrofit: Retrofit, context: Context, clazz: Class<T>, gsonClass: Class<G>, config: ServerSyncConfig, dataHandler: ServerSyncManager.DataHandler, uploadObjects: Collection<T>) : ServerSyncManager<T, G>(retrofit, context, null, clazz, gsonClass, config, dataHandler) {

    private val uploadObjects: Collection<T> = uploadObjects

    @Throws(SQLException::class)
    override fun getNewlyUpdatedObjects(): List<T>? {
        // A List is handed back as is, while any other collection is copied into a new ArrayList.
        return if (uploadObjects is List<*>) {
            uploadObjects as List<T>
        } else {
            ArrayList(uploadObjects)
        }
    }

    @Throws(Exception::class)
    override fun markUpdatedObjectsAsUploaded(list: List<T>?) {
    }

}
