/*
 * Adds four Lilly Tempo sync flags to PenSyncParameters and carries them across Parcels.
 * writeToParcel lets the base class write its fields first and then appends the four booleans. The
 * Parcel constructor lets super(parcel) consume the base fields and then reads the booleans in the
 * same order. Any change to either order must be mirrored in the other.
 */
package com.garvelin.devicesync.metersync

import android.os.Parcel
import android.os.Parcelable

class LillyTempoSyncParameters : PenSyncParameters {
    val hasNewIncompleteDoses: Boolean
    val hasBatteryDrainageEvents: Boolean
    val hasConnectionFailure: Boolean
    val hasDoseGaps: Boolean

    constructor(
        numNewDoses: Int,
        batteryLow: Boolean,
        hasNewIncompleteDoses: Boolean,
        hasBatteryDrainageEvents: Boolean,
        hasConnectionFailure: Boolean,
        hasDoseGaps: Boolean,
    ): super(numNewDoses, batteryLow) {
        this.hasNewIncompleteDoses = hasNewIncompleteDoses
        this.hasBatteryDrainageEvents = hasBatteryDrainageEvents
        this.hasConnectionFailure = hasConnectionFailure
        this.hasDoseGaps = hasDoseGaps
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeBoolean(hasNewIncompleteDoses)
        parcel.writeBoolean(hasBatteryDrainageEvents)
        parcel.writeBoolean(hasConnectionFailure)
        parcel.writeBoolean(hasDoseGaps)
    }

    /**
     * Copies the base fields through the superclass copy constructor, then the four flags.
     */
    constructor(params: LillyTempoSyncParameters): super(params) {
        hasNewIncompleteDoses = params.hasNewIncompleteDoses
        hasBatteryDrainageEvents = params.hasBatteryDrainageEvents
        hasConnectionFailure = params.hasConnectionFailure
        hasDoseGaps = params.hasDoseGaps
    }

    constructor(parcel: Parcel): super(parcel) {
        hasNewIncompleteDoses = parcel.readBoolean()
        hasBatteryDrainageEvents = parcel.readBoolean()
        hasConnectionFailure = parcel.readBoolean()
        hasDoseGaps = parcel.readBoolean()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A CREATOR of its own is needed, because Android resolves the static CREATOR on the concrete
     * class; without it, the base CREATOR would rebuild a plain PenSyncParameters and leave the
     * four booleans unread.
     */
    companion object CREATOR : Parcelable.Creator<LillyTempoSyncParameters> {
        override fun createFromParcel(parcel: Parcel): LillyTempoSyncParameters {
            return LillyTempoSyncParameters(parcel)
        }

        override fun newArray(size: Int): Array<LillyTempoSyncParameters?> {
            return arrayOfNulls(size)
        }
    }
}
