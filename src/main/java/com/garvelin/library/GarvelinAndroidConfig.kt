/*
 * Keeps process-wide library settings that are filled in through a Builder. Each Builder setter
 * writes into a private config object, and configure() publishes that object as the shared
 * instance. Until configure() runs, sharedInstance() returns null, so callers must handle the
 * unconfigured case. Reading garvelinApplication needs the application provider to have been set
 * first.
 */
package com.garvelin.library

import androidx.multidex.MultiDexApplication
import com.garvelin.devicesync.GarvelinApplication
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.serversync.ServerSyncSession

class GarvelinAndroidConfig private constructor() {
    companion object {
        private var sInstance: GarvelinAndroidConfig? = null

        @JvmStatic
        fun sharedInstance(): GarvelinAndroidConfig? {
            return sInstance
        }
    }

    interface GarvelinApplicationProvider<T> where T : MultiDexApplication, T : GarvelinApplication {
        val application: T
    }

    private var mGarvelinApplicationProvider: GarvelinApplicationProvider<*>? = null
    var ftueActivityClass: Class<out GarvelinBaseActivity>? = null
        private set
    /**
     * Unlike the other properties, this callback can be set from outside the Builder at any time,
     * including after configure().
     */
    var serverSyncFinishedRefreshCallback: (() -> Unit)? = null
    var serverSyncListener: ServerSyncSession.ServerSyncProgressListener? = null
        private set

    /**
     * Throws NullPointerException if setGarvelinApplicationProvider was never called before this is
     * read.
     */
    val garvelinApplication: GarvelinApplication
        get() = mGarvelinApplicationProvider!!.application as GarvelinApplication

    class Builder {
        private val mConfig = GarvelinAndroidConfig()

        fun configure() {
            // The same object is published, so setter calls made later on this Builder still
            // change the shared config. A second configure() from another Builder replaces it.
            sInstance = mConfig
        }

        fun setFtueActivityClass(clazz: Class<out GarvelinBaseActivity>): Builder {
            mConfig.ftueActivityClass = clazz
            return this
        }

        fun setGarvelinApplicationProvider(provider: GarvelinApplicationProvider<*>): Builder {
            mConfig.mGarvelinApplicationProvider = provider
            return this
        }

        fun setServerSyncListener(listener: ServerSyncSession.ServerSyncProgressListener): Builder {
            mConfig.serverSyncListener = listener
            return this
        }
    }
}
