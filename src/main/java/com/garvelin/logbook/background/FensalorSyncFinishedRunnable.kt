/*
 * Carries the parameters of this device's sync through a Parcel. When run, it only schedules the
 * app-rating prompt and shows no result dialog. The parameters go into the parcel after the
 * parent's state, and the parcel constructor reads them back in that same order.
 */
package com.garvelin.logbook.background

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.devicesync.metersync.PenSyncParameters
import com.garvelin.devicesync.metersync.fensalor.FensalorSyncParameters
import com.garvelin.library.utilities.AppRater
import com.garvelin.syncdevicetypes.SyncDeviceType
import flavor.DeferredAction

class FensalorSyncFinishedRunnable : SyncFinishedRunnable {
    val params: FensalorSyncParameters

    constructor(type: SyncDeviceType, params: FensalorSyncParameters) : super(type) {
        this.params = params
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The non-null assertion throws if the parcel held a null parameters object.
        params = parcel.readParcelable<FensalorSyncParameters>(PenSyncParameters::class.java.classLoader)!!
    }

    override fun run() {
        activity
        DeferredAction.schedule { AppRater.finishedSyncRateApp(activity) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(params, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object itself is named CREATOR and serves as the Parcelable creator that
     * Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<FensalorSyncFinishedRunnable> {
        override fun createFromParcel(parcel: Parcel): FensalorSyncFinishedRunnable {
            return FensalorSyncFinishedRunnable(parcel)
        }

        override fun newArray(size: Int): Array<FensalorSyncFinishedRunnable?> {
            return arrayOfNulls(size)
        }
    }
}
