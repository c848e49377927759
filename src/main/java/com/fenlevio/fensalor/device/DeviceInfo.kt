/*
 * Describes one device by name, communication address, serial number and background-sync flag, and
 * lets it pass through Android Parcels. writeToParcel and DeviceInfoCreator must keep the same
 * field order, and equals, hashCode and toString all cover the same four fields.
 */
package com.fenlevio.fensalor.device

import android.os.Parcel
import android.os.Parcelable

class DeviceInfo(
        /**
         * Name of the device.
         */
        var name: String? = null,
        /**
         * Address where to communicate with device.
         */
        val address: String,
        /**
         * Serial number of the device.
         */
        var serialnumber: String? = null,


        /**
         * Does the device support background sync?
         */
        val supportsBackgroundSync: Boolean = false) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equal only when all four fields match, so two entries with the same address but different
     * names are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false

        if (name != other.name) return false
        if (address != other.address) return false
        if (serialnumber != other.serialnumber) return false
        if (supportsBackgroundSync != other.supportsBackgroundSync) return false

        return true
    }

    /**
     * Combines the fields with the usual 31 multiplier and uses 0 for a null name or serial
     * number, so equal objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + address.hashCode()
        result = 31 * result + (serialnumber?.hashCode() ?: 0)
        result = 31 * result + supportsBackgroundSync.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeviceInfo(name=$name, address=$address, serialnumber=$serialnumber, supportsBackgroundSync=$supportsBackgroundSync)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(address)
        out.writeString(serialnumber)
        // The flag is written as 1 or 0, and createFromParcel turns any nonzero value back into
        // true.
        out.writeInt(if (supportsBackgroundSync) 1 else 0)
    }

    class DeviceInfoCreator : Parcelable.Creator<DeviceInfo> {
        override fun createFromParcel(parcel: Parcel): DeviceInfo {
            // Reads the fields in the same order writeToParcel wrote them; address is non-null on
            // write, so the !! holds for parcels written by this class.
            return DeviceInfo(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<DeviceInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DeviceInfo> = DeviceInfoCreator()
    }
}
