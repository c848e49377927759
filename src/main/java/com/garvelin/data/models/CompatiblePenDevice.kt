/*
 * Carries one compatible pen record and converts it to and from an Android Parcel. writeToParcel
 * writes the seven fields in declaration order, and createFromParcel reads them back in that same
 * order, so the two must change together. CompatiblePenList calls both methods directly to nest
 * devices inside its own parcel.
 */
package com.garvelin.data.models

import android.os.Parcel
import android.os.Parcelable

data class CompatiblePenDevice(
    val id: String,
    val medicationGuid: String,
    val referenceDeviceIds: List<String>,
    val unitsPerIncrement: Float,
    val fullName: String,
    val createdAt: String,
    val updatedAt: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(medicationGuid)
        // Read back with createStringArrayList, which rebuilds the list in the order it was
        // written.
        out.writeStringList(referenceDeviceIds)
        out.writeFloat(unitsPerIncrement)
        out.writeString(fullName)
        out.writeString(createdAt)
        out.writeString(updatedAt)
    }

    companion object CREATOR : Parcelable.Creator<CompatiblePenDevice> {
        override fun createFromParcel(parcel: Parcel): CompatiblePenDevice {
            // Each !! throws NullPointerException if a string or the list reads back null, so
            // every field must be written non-null.
            return CompatiblePenDevice(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.readFloat(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CompatiblePenDevice?> {
            return arrayOfNulls(size)
        }
    }
}
