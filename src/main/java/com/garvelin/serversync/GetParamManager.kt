/*
 * Stores per-model-class sync values in two singleton managers: one for last-updated timestamps
 * and one for last GUIDs. Each manager holds a concurrent map keyed by class simple name and loads
 * it lazily on first use. On the first load it reads JSON through the DataHandler, or migrates a
 * legacy serialized file into JSON and records that the migration is done. Every put, remove and
 * clear rewrites the whole table as JSON. Persistence goes through the DataHandler passed to init,
 * and one lock is shared by both managers.
 */
package com.garvelin.serversync

import android.content.Context
import com.garvelin.data.storage.LocalPersistence
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

abstract class GetParamManager<T> private constructor() {
    /**
     * Volatile so the unlocked null check in loadTable sees a table that another thread assigned
     * inside the lock.
     */
    @Volatile
    private var mTable: ConcurrentGetParamTable<T>? = null
    protected abstract fun createTable(): ConcurrentGetParamTable<T>?
    protected abstract fun getOldFileName(): String
    private fun loadTable(context: Context) {
        // Fast path without locking; the check is repeated inside the lock so only one thread
        // creates and fills the table.
        if (mTable != null) {
            return
        }
        synchronized(sLock) {
            if (mTable != null) {
                return
            }
            mTable = createTable()
            val filename = getOldFileName()
            // The migrated flag picks the source: stored JSON, or the legacy file. With no
            // DataHandler set the comparison is false, so the legacy branch runs.
            if (dataHandler?.hasMigratedJsonParams(filename) == true) {
                dataHandler?.getParamsJson(filename)?.let{
                    val typeToken = object : TypeToken<Map<String?, String?>?>() {}.type
                    // The JSON is read as a map of strings and cast to the table's value type,
                    // which is String for both managers.
                    mTable!!.putAll(Gson().fromJson<Map<String?, String?>>(it, typeToken) as MutableMap<out String, T>)
                }
            } else {
                // Get from local storage
                (LocalPersistence.readObjectFromFile(context, filename) as GetParamTable<T>?)?.let {
                    // Copy the old entries into the new table, keyed by class name
                    it.keys.forEach { nestedKey ->
                        mTable!![classToString(nestedKey!!)] = it.getOrCreate(nestedKey)
                    }
                    logger.e("Migrating old get params, start: ${it.size}, final: ${mTable!!.size}")
                    // The legacy file is deleted after its entries are copied, so its contents are
                    // not read again.
                    val oldFile = context.getFileStreamPath(filename)
                    if (oldFile != null) {
                        logger.e("Deleted old file: ${oldFile.delete()}")
                    }
                }
                // The flag is set even when no legacy file existed, so later loads take the JSON
                // branch; saveTable then writes the copied entries, or an empty table.
                dataHandler?.putMigratedJsonParams(filename, true)
                saveTable()
            }
        }
    }

    private fun saveTable() {
        synchronized(sLock) {
            // The whole table is serialized on each save, with class simple names as the JSON
            // keys.
            val json = Gson().toJson(mTable)
            dataHandler?.putGetParamsJson(getOldFileName(), json)
        }
    }

    fun clear(context: Context) {
        loadTable(context)
        synchronized(sLock) { mTable!!.clear() }
        saveTable()
    }

    operator fun get(context: Context, key: Class<*>): T? {
        loadTable(context)
        return synchronized(sLock) {
            // getOrCreate can insert a default value, but get does not save, so that default is
            // persisted only by a later put, remove or clear.
            mTable!!.getOrCreate(key)
        }
    }

    fun getAsString(context: Context, key: Class<*>): String {
        loadTable(context)
        return mTable!!.getAsString(key)!!
    }

    fun put(context: Context, key: Class<*>, value: T?) {
        loadTable(context)
        synchronized(sLock) {
            mTable?.let { table ->
                val k = classToString(key)
                // A null value removes the key, so put with null acts like remove.
                value?.let { notNullItem ->
                    table[k] = notNullItem
                } ?: run {
                    table.remove(k)
                }
            }
        }
        saveTable()
    }

    fun remove(context: Context, key: Class<*>) {
        loadTable(context)
        synchronized(sLock) { mTable!!.remove(classToString(key)) }
        saveTable()
    }

    /**
     * The map stores String keys but is queried by Class through NonNullMap, which converts with
     * classToString.
     */
    protected abstract class ConcurrentGetParamTable<T> : ConcurrentHashMap<String, T>(),
        NonNullMap<Class<*>, T>

    /**
     * Legacy table keyed by Class; it is used only to read the old serialized file during
     * migration.
     */
    private abstract class GetParamTable<T> : HashMap<Class<*>?, T?>() {
        abstract fun getAsString(clazz: Class<*>): String?
        abstract fun getOrCreate(clazz: Class<*>): T
    }

    private class LastUpdatedAtTable : ConcurrentGetParamTable<String>() {
        override fun getAsString(clazz: Class<*>): String? {
            return getOrCreate(clazz)
        }

        override fun getOrCreate(clazz: Class<*>): String? {
            val key = classToString(clazz)
            var rtrn = this[key]
            // Example: the first lookup for a class whose simple name is Foo stores a date string
            // built from distantPastPlusOneDayTime under "Foo" and returns it. Later lookups
            // return the stored value. If the formatter returns null, nothing is stored.
            if (rtrn == null) {
                rtrn = DateUtil.getDateAsLROMTString(Date(DateUtil.distantPastPlusOneDayTime))
                if (rtrn != null) {
                    this[key] = rtrn
                }
            }
            return rtrn
        }
    }

    private class LastGuidTable : ConcurrentGetParamTable<String>() {
        override fun getAsString(clazz: Class<*>): String? {
            return getOrCreate(clazz)
        }

        override fun getOrCreate(clazz: Class<*>): String? {
            val key = classToString(clazz)
            var rtrn = this[key]
            if (rtrn == null) {
                // A fixed GUID string is stored on the first lookup, so later calls find it in the
                // map.
                rtrn = "00000000-0000-0000-0000-000000000000"
                this[key] = "00000000-0000-0000-0000-000000000000"
            }
            return rtrn
        }
    }

    protected interface NonNullMap<K, V> {
        fun getOrCreate(key: K): V?
        fun getAsString(key: K): String?
    }

    /**
     * Each call is keyed by the manager's file name, "lastUpdatedAt" or "lastGuid".
     */
    interface DataHandler {
        fun hasMigratedJsonParams(serverSyncName: String): Boolean
        fun getParamsJson(serverSyncName: String): String
        fun putMigratedJsonParams(serverSyncName: String, migrated: Boolean)
        fun putGetParamsJson(serverSyncName: String, json: String)
    }

    companion object {
        private val logger = Logging.getLoggerForThisClass()
        private var dataHandler: DataHandler? = null
        /**
         * This must be set before a manager's first load, or the JSON path and saving are skipped.
         */
        fun init(dataHandler: DataHandler) {
            this.dataHandler = dataHandler
        }
        private val sLastUpdatedAtManager: GetParamManager<String> =
            object : GetParamManager<String>() {
                override fun getOldFileName() = "lastUpdatedAt"
                override fun createTable(): ConcurrentGetParamTable<String> = LastUpdatedAtTable()
            }
        private val sLastGuidManager: GetParamManager<String> =
            object : GetParamManager<String>() {
                override fun getOldFileName() = "lastGuid"
                override fun createTable(): ConcurrentGetParamTable<String> = LastGuidTable()
            }

        @JvmStatic
        fun lastUpdatedAt(): GetParamManager<String> {
            return sLastUpdatedAtManager
        }

        @JvmStatic
        fun lastGuid(): GetParamManager<String> {
            return sLastGuidManager
        }

        /**
         * One lock serves both managers, so their table operations block each other.
         */
        private val sLock: Lock = ReentrantLock()
        private fun classToString(clazz: Class<*>): String {
            // Simple names carry no package, so classes with the same simple name share one entry.
            return clazz.simpleName
        }
    }
}
