/*
 * Base for sync-finished actions that can be parcelled: it stores the synced device type as its
 * unique name and, when unparcelled, looks it back up through DeviceListManager using a context
 * injected by Koin.
 */
package com.garvelin.logbook.background

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.Logging
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class SyncFinishedRunnable : Runnable, Parcelable, KoinComponent {
    protected val logger = Logging.getLoggerForThisClass()
    private val applicationContext: Context by inject()

    protected var syncDeviceType: SyncDeviceType
    /**
     * Not written to the Parcel, so it must be set again after unparcelling, or run() in the
     * subclass returns early.
     */
    var activity: MainActivity? = null

    protected constructor(syncDeviceType: SyncDeviceType) {
        this.syncDeviceType = syncDeviceType
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(syncDeviceType.uniqueName)
    }

    protected constructor(`in`: Parcel) {
        syncDeviceType = DeviceListManager.getByName(applicationContext, `in`.readString())
    }
}
