/*
 * Carries the outcome of a pump sync across a Parcel and, when run, shows the sync-finished dialog
 * on the attached activity. The byte count and clock offset are set at construction, either from
 * the sync parameters or read back from a Parcel in the same order that writeToParcel stores them
 * after the base class's device type.
 */
package com.garvelin.logbook.background

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.devicesync.metersync.insulet.InsuletSyncParameters
import com.garvelin.library.utilities.AppRater
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import flavor.runDeferredAction
import java.nio.ByteBuffer

class PumpSyncFinishedRunnable : SyncFinishedRunnable {
    private var numBytes = 0
    private var timeOffset = 0L

    override fun run() {
        if (activity == null) {
            logger.e("MainActivity reference was null in run() of SyncFinishedRunnable")
            return
        }
        var status: SyncFinishedDialogFragment.SyncMeterTimeStatus? = SyncFinishedDialogFragment.SyncMeterTimeStatus.OK
        // The offset alone picks the status: any offset the helper flags gives the dialog
        // FIX_TUT_LINK instead of OK.
        if (DateUtil.isGreaterThanFiveMinutes(timeOffset)) {
            status = SyncFinishedDialogFragment.SyncMeterTimeStatus.FIX_TUT_LINK
        }

        activity?.showSyncFinishedDialog(
            numBytes,
            0,
            status,
            SyncFinishedDialogFragment.SyncFinishedType.PUMP_SYNC_FINISHED,
            null,
            null,
            syncDeviceType
        )

        runDeferredAction {
            AppRater.finishedSyncRateApp(activity)
        }
    }

    constructor(syncDeviceType: SyncDeviceType?, insuletSyncParameters: InsuletSyncParameters, timeOffset: Long) : super(syncDeviceType!!) {
        // Reads the first four bytes of transferredFile as a big-endian int, so bytes 00 00 01 00
        // give 256; fewer than four bytes throws BufferUnderflowException.
        numBytes = ByteBuffer.wrap(insuletSyncParameters.transferredFile).int
        this.timeOffset = timeOffset
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(numBytes)
        out.writeLong(timeOffset)
    }

    /**
     * Must read in the order that writeToParcel writes: the base class's string first, then the
     * int, then the long.
     */
    private constructor(`in`: Parcel) : super(`in`) {
        numBytes = `in`.readInt()
        timeOffset = `in`.readLong()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PumpSyncFinishedRunnable> = object : Parcelable.Creator<PumpSyncFinishedRunnable> {
            override fun createFromParcel(`in`: Parcel): PumpSyncFinishedRunnable? {
                return PumpSyncFinishedRunnable(`in`)
            }

            override fun newArray(size: Int): Array<PumpSyncFinishedRunnable?> {
                return arrayOfNulls(size)
            }
        }
    }
}
