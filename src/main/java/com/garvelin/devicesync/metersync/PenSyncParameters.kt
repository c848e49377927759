/*
 * Holds a pen sync's new-dose count and battery-low flag and makes them Parcelable. The class is
 * open so subclasses can append their own fields after these two.
 */
package com.garvelin.devicesync.metersync

import android.os.Parcel
import android.os.Parcelable

open class PenSyncParameters(val numNewDoses: Int, val isBatteryLow: Boolean): DeviceSyncParameters() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(numNewDoses)
        // The flag is written as a byte, 1 or 0; on read, any non-zero byte becomes true.
        parcel.writeByte((if (isBatteryLow) 1.toByte() else 0.toByte()))
    }

    /**
     * Reads in the same order writeToParcel writes: the int first, then the byte.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    constructor(params: PenSyncParameters) : this(
        params.numNewDoses,
        params.isBatteryLow
    )

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PenSyncParameters> {
        override fun createFromParcel(parcel: Parcel): PenSyncParameters {
            return PenSyncParameters(parcel)
        }

        override fun newArray(size: Int): Array<PenSyncParameters?> {
            return arrayOfNulls(size)
        }
    }
}
