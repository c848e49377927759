/*
 * Contract for per-model-class metadata: sync params, the matching Gson class, a download-only
 * flag, and building a GKObject from Gson data using foreign-key caches.
 */
package com.garvelin.serversync

import com.garvelin.data.database.ForeignKeyUpdateCache
import com.garvelin.data.gkmodels.GKObject

interface ModelParser {
    fun <T> getParams(clazz: Class<T>): ModelUtil.Params?
    fun <T> getGsonClass(clazz: Class<T>): Class<out GKObject.GKObjectGson>
    fun <T> isDownloadOnly(clazz: Class<T>): Boolean?
    fun instantiate(gson: GKObject.GKObjectGson?, vararg cacheArgs: ForeignKeyUpdateCache<*>?): GKObject?
}
