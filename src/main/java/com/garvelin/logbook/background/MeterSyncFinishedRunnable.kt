/*
 * Packs the outcome of a meter sync into a Parcelable. The outcome covers the reading and rejected
 * counts, clock offset, battery voltage, hypo events, and the result of setting the meter time
 * automatically. When run, it may first show a low-battery alert and a rejected-readings alert. It
 * then shows the sync-finished dialog and finally schedules the app-rating prompt. The private
 * parcel constructor must read the fields in exactly the order writeToParcel writes them, after
 * the parent's state.
 */
package com.garvelin.logbook.background

import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.devicesync.metersync.MeterSyncParameters
import com.garvelin.library.utilities.AppRater
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import app.preferences.AppPreferences
import flavor.DeferredAction
import java.util.Date

class MeterSyncFinishedRunnable : SyncFinishedRunnable {
    private var hypos: List<GKHypoEvent>?
    private val lowBatteryWarningLevel: Int
    private val rejectedReadings: Int
    private val timeOffset: Long
    private val batteryVoltage: Int
    private val isBleSync: Boolean
    private var downloadedReadings: Int = 0
    private var shouldAutoSetMeterTime: Boolean
    private val oldMeterTime: Date?
    private val fixedMeterTime: Date?

    constructor(
        type: SyncDeviceType?,
        readingParams: MeterSyncParameters,
        isBleSync: Boolean,
        batteryVoltage: Int?,
        lowBatteryWarningLevel: Int
    ) : super(type!!) {
        this.isBleSync = isBleSync
        this.rejectedReadings = readingParams.totalRejectedReadings
        this.timeOffset = readingParams.timeOffset
        this.hypos = readingParams.hypoDetectionResult.modifiedHypos
        // A missing voltage is stored as -1, and run() treats that as unknown, so no battery alert
        // is shown.
        this.batteryVoltage = batteryVoltage ?: -1
        this.lowBatteryWarningLevel = lowBatteryWarningLevel
        downloadedReadings = readingParams.meterReadings.size
        this.shouldAutoSetMeterTime = readingParams.mShouldAutoSetMeterTime
        this.oldMeterTime = readingParams.mOldMeterTime
        this.fixedMeterTime = readingParams.mFixedMeterTime
    }

    private constructor(parcel: Parcel) : super(parcel) {
        hypos = ArrayList<GKHypoEvent>()
        // The fresh ArrayList is filled in place by readList, using the class loader of
        // GKHypoEvent to rebuild the elements.
        parcel.readList(hypos as ArrayList<GKHypoEvent?>, GKHypoEvent::class.java.classLoader)
        lowBatteryWarningLevel = parcel.readInt()
        downloadedReadings = parcel.readInt()
        rejectedReadings = parcel.readInt()
        timeOffset = parcel.readLong()
        batteryVoltage = parcel.readInt()
        // Booleans travel as ints, where 1 means true and anything else means false. This matches
        // the 1/0 that writeToParcel writes.
        isBleSync = parcel.readInt() == 1
        shouldAutoSetMeterTime = parcel.readInt() == 1
        oldMeterTime = parcel.readSerializable() as Date?
        fixedMeterTime = parcel.readSerializable() as Date?
    }

    override fun run() {
        if (activity == null) {
            logger.e("MainActivity reference was null in run() of SyncFinishedRunnable")
            return
        }

        val activity = this.activity
        val appResources = (if (activity != null) activity.resources else null)!!

        // Count the hypos newer than 13 days ago
        var hypoCount = 0
        // Hypos are counted only when the hypo-aware preference is on. A hypo must be strictly
        // after the moment 13 days ago, so one at exactly that moment is not counted. When hypos
        // is null or the preference is off, the count stays 0.
        if (hypos != null && AppPreferences.getHypoAwarePreference(activity)) {
            val recentDate = DateUtil.getDateOfDaysAgoGMT(13)
            for (hypo in hypos!!) {
                if (hypo.timestampGMT.after(recentDate)) {
                    hypoCount++
                }
            }
        }

        // A voltage of -1 means it is unknown
        if (!isBleSync && batteryVoltage != -1 && batteryVoltage < lowBatteryWarningLevel) {
            // The alert appears only for non-BLE syncs with a known voltage below the warning
            // level. For example, with a level of 2400, a voltage of 2300 shows it, while 2400 or
            // -1 does not.
            AlertDialog.Builder(activity!!)
                .setMessage(appResources.getString(R.string.low_battery_warning))
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        // This is computed before the alerts but is used only in the branch that does not set the
        // meter time automatically.
        val showTimeOffsetDialog = DateUtil.isGreaterThanFiveMinutes(timeOffset)

        if (rejectedReadings > 0) {
            var alertMessage = appResources.getString(R.string.rejected_readings_warning)
            // Every literal "X" in the string is replaced by the count, so 3 rejected readings
            // turns "X" into "3".
            alertMessage = alertMessage.replace("X", rejectedReadings.toString())
            AlertDialog.Builder(activity!!)
                .setMessage(alertMessage)
                .setPositiveButton(R.string.ok, null)
                .show()

        }

        // When the meter time was due to be set automatically, the clock offset is ignored. A
        // non-null fixed time means success and a null one means failure, and both the old and
        // fixed times go to the dialog.
        if (shouldAutoSetMeterTime) {
            var status = SyncFinishedDialogFragment.SyncMeterTimeStatus.AUTOSET_FAIL
            if (fixedMeterTime != null) {
                status = SyncFinishedDialogFragment.SyncMeterTimeStatus.AUTOSET_SUCCESS
            }
            activity?.showSyncFinishedDialog(
                downloadedReadings,
                hypoCount,
                status,
                SyncFinishedDialogFragment.SyncFinishedType.METER_SYNC_FINISHED,
                oldMeterTime,
                fixedMeterTime,
                syncDeviceType
            )
        } else {
            // Without the automatic setting, the status is OK unless the offset is more than five
            // minutes by DateUtil, which gives FIX_TUT_LINK. No meter times are passed.
            var status = SyncFinishedDialogFragment.SyncMeterTimeStatus.OK
            if (showTimeOffsetDialog) {
                status = SyncFinishedDialogFragment.SyncMeterTimeStatus.FIX_TUT_LINK
            }
            activity?.showSyncFinishedDialog(
                downloadedReadings,
                hypoCount,
                status,
                SyncFinishedDialogFragment.SyncFinishedType.METER_SYNC_FINISHED,
                null,
                null,
                syncDeviceType
            )
        }

        // This is scheduled after any alerts and the dialog have been requested.
        DeferredAction.schedule { AppRater.finishedSyncRateApp(activity) }

    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // The write order must match the private parcel constructor field by field.
        out.writeList(hypos)
        out.writeInt(lowBatteryWarningLevel)
        out.writeInt(downloadedReadings)
        out.writeInt(rejectedReadings)
        out.writeLong(timeOffset)
        out.writeInt(batteryVoltage)
        out.writeInt(if (isBleSync) 1 else 0)
        out.writeInt(if (shouldAutoSetMeterTime) 1 else 0)
        out.writeSerializable(oldMeterTime)
        out.writeSerializable(fixedMeterTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MeterSyncFinishedRunnable> =
            object : Parcelable.Creator<MeterSyncFinishedRunnable> {
                override fun createFromParcel(parcel: Parcel): MeterSyncFinishedRunnable? {
                    return MeterSyncFinishedRunnable(parcel)
                }

                override fun newArray(size: Int): Array<MeterSyncFinishedRunnable?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
