/*
 * Wraps the parameters of a pen sync and a BLE flag in a Parcelable. When run with an activity
 * available, it shows a pen dialog, but only if the parameters are the specific subtype checked in
 * run(). The title and message come from a notification type derived from those parameters, and
 * the message also uses the number of new doses. The app-rating prompt is scheduled whether or not
 * an activity is present. The flag and parameters follow the parent's state in the parcel, and
 * they are read back in the same order.
 */
package com.garvelin.logbook.background

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.devicesync.metersync.PenSyncParameters
import com.garvelin.library.utilities.AppRater
import com.garvelin.library.utilities.LillyNotificationHelper
import com.garvelin.syncdevicetypes.SyncDeviceType
import flavor.DeferredAction

class PenSyncFinishedRunnable : SyncFinishedRunnable {

    val isBleSync: Boolean
    val params: PenSyncParameters

    constructor(type: SyncDeviceType, isBleSync: Boolean, params: PenSyncParameters) : super(type) {
        this.isBleSync = isBleSync
        this.params = params
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The boolean is stored as a byte, where any nonzero value reads back as true. This
        // matches the 1/0 byte written in writeToParcel.
        isBleSync = parcel.readByte().toInt() != 0
        params = parcel.readParcelable<PenSyncParameters>(PenSyncParameters::class.java.classLoader)!!
    }

    override fun run() {
        // When activity is null the dialog is skipped, but the rating prompt below is still
        // scheduled.
        activity?.let { activity ->
            val pSyncParams = this.params
            if (pSyncParams is LillyTempoSyncParameters) {
                // One notification type is derived from the parameters and then drives both the
                // title and the message, so the two always agree.
                val type = LillyNotificationHelper.getNotificationType(pSyncParams)
                val title = LillyNotificationHelper.getTitle(activity, type)
                val message = LillyNotificationHelper.getDialogMessage(
                    activity,
                    type,
                    this.params.numNewDoses
                )
                activity.showPenDialog(title, message)
            }
        }

        DeferredAction.schedule { AppRater.finishedSyncRateApp(activity) }

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeByte((if (isBleSync) 1 else 0).toByte())
        // Written after the flag byte, which is the same order the parcel constructor reads them
        // in.
        parcel.writeParcelable(params, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PenSyncFinishedRunnable> {
        override fun createFromParcel(parcel: Parcel): PenSyncFinishedRunnable {
            return PenSyncFinishedRunnable(parcel)
        }

        override fun newArray(size: Int): Array<PenSyncFinishedRunnable?> {
            return arrayOfNulls(size)
        }
    }

}
