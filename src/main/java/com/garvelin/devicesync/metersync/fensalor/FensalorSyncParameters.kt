/*
 * Adds no fields to DeviceSyncParameters: writing to a parcel defers wholly to the superclass, and
 * CREATOR rebuilds an instance through the parcel constructor.
 */
package com.garvelin.devicesync.metersync.fensalor

import android.os.Parcel
import android.os.Parcelable

import com.garvelin.devicesync.metersync.DeviceSyncParameters

class FensalorSyncParameters : DeviceSyncParameters {
    constructor()

    constructor(params: FensalorSyncParameters): this() {}

    /**
     * Reads nothing from the parcel and yields the same state as the no-argument constructor.
     */
    constructor(parcel: Parcel): this() {}

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it; newArray returns an all-null
     * array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<FensalorSyncParameters> {
        override fun createFromParcel(parcel: Parcel): FensalorSyncParameters {
            return FensalorSyncParameters(parcel)
        }

        override fun newArray(size: Int): Array<FensalorSyncParameters?> {
            return arrayOfNulls(size)
        }
    }
}
