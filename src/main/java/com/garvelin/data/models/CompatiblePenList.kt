/*
 * Wraps a list of pen devices with an id lookup and Parcel support. The parcel layout is an Int
 * count followed by each device's fields, written in list order by
 * CompatiblePenDevice.writeToParcel, and createFromParcel reads the count and then decodes exactly
 * that many devices.
 */
package com.garvelin.data.models

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class CompatiblePenList(
    val compatibleDevices: List<CompatiblePenDevice>
) : Parcelable {

    /**
     * Linear scan that returns the first device with a matching id, or null if none matches; with
     * duplicate ids, later matches are never returned.
     */
    fun getById(referencePenId: String): CompatiblePenDevice? {
        compatibleDevices.forEach { device ->
            if (device.id == referencePenId) {
                return device
            }
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count lets the reader know how many records follow: two devices write 2, then two
        // seven-field records.
        out.writeInt(compatibleDevices.size)
        compatibleDevices.forEach { device ->
            device.writeToParcel(out, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CompatiblePenList> {
        override fun createFromParcel(parcel: Parcel): CompatiblePenList {
            val devicesSize = parcel.readInt()
            // Presized to the count, so a count of 0 yields an empty list.
            val devices = ArrayList<CompatiblePenDevice>(devicesSize)
            0.until(devicesSize).forEach { _ ->
                devices.add(CompatiblePenDevice.createFromParcel(parcel))
            }
            return CompatiblePenList(devices)
        }

        override fun newArray(size: Int): Array<CompatiblePenList?> {
            return arrayOfNulls(size)
        }
    }
}
