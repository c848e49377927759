/*
 * Carries the result of a CGM sync, the number of downloaded readings and the device clock offset,
 * inside a Parcelable so it can be rebuilt later. When run, it shows the sync-finished dialog and
 * then schedules the app-rating prompt. The parent class writes and reads its own state first. The
 * two ints are written and read after that in the same order. activity and syncDeviceType come
 * from the parent class.
 */
package com.garvelin.logbook.background

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.devicesync.metersync.CgmSyncParameters
import com.garvelin.library.utilities.AppRater
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.syncdevicetypes.SyncDeviceType
import flavor.DeferredAction

class CgmSyncFinishedRunnable : SyncFinishedRunnable {
    private var downloadedEgvs: Int = 0
    private var timeOffsetSeconds: Int = 0

    /**
     * The non-null assertion on type throws if a null device type is passed. Only the size of the
     * reading list is kept, not the readings themselves.
     */
    constructor(type: SyncDeviceType?, cgmSyncParameters: CgmSyncParameters) : super(type!!) {
        downloadedEgvs = cgmSyncParameters.egvs.size
        timeOffsetSeconds = cgmSyncParameters.timeOffsetSeconds
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Reads the fields in the same order that writeToParcel writes them, after the parent has
        // read its own state.
        downloadedEgvs = parcel.readInt()
        timeOffsetSeconds = parcel.readInt()
    }

    override fun run() {
        if (activity == null) {
            logger.e("MainActivity reference was null in run() of SyncFinishedRunnable")
            return
        }

        val activity = this.activity

        // The offset is taken as an absolute value, so a clock that is either ahead or behind
        // counts. The threshold is 600 seconds. For example, -700 gives 700, which shows
        // FIX_TUT_LINK, while 599 gives OK.
        val showTimeOffsetDialog = Math.abs(timeOffsetSeconds) >= 60 * 10
        logger.d("showTimeOffsetDialog = " + showTimeOffsetDialog + " because timeoffset = " + timeOffsetSeconds)

        // A CGM sync has no hypo count or meter times here, so it passes 0 and two nulls.
        activity?.showSyncFinishedDialog(
            downloadedEgvs,
            0,
            if (showTimeOffsetDialog) SyncFinishedDialogFragment.SyncMeterTimeStatus.FIX_TUT_LINK else SyncFinishedDialogFragment.SyncMeterTimeStatus.OK,
            SyncFinishedDialogFragment.SyncFinishedType.CGM_SYNC_FINISHED,
            null,
            null,
            syncDeviceType
        )

        // The rating prompt is scheduled after the dialog call and uses the local activity
        // captured above.
        DeferredAction.schedule { AppRater.finishedSyncRateApp(activity) }

    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(downloadedEgvs)
        out.writeInt(timeOffsetSeconds)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CgmSyncFinishedRunnable> =
            object : Parcelable.Creator<CgmSyncFinishedRunnable> {
                override fun createFromParcel(parcel: Parcel): CgmSyncFinishedRunnable? {
                    return CgmSyncFinishedRunnable(parcel)
                }

                override fun newArray(size: Int): Array<CgmSyncFinishedRunnable?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
