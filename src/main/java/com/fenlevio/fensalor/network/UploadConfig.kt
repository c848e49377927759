/*
 * Carries upload settings (url, token, swid and country) as a Parcelable value, with equality and
 * hashing over all four fields.
 */
package com.fenlevio.fensalor.network

import android.os.Parcel
import android.os.Parcelable

/**
 * country falls back to "NA" only when built in Kotlin without it; parcels always carry an
 * explicit value.
 */
class UploadConfig(val url: String, val token: String, val swid: String, val country: String = "NA") : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadConfig) return false

        if (url != other.url) return false
        if (token != other.token) return false
        if (swid != other.swid) return false
        if (country != other.country) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + swid.hashCode()
        result = 31 * result + country.hashCode()
        return result
    }

    override fun toString() = "UploadConfig(url=$url, token=$token, swid=$swid, country=$country)"

    /**
     * Field order here must match createFromParcel exactly, since Parcel values are read back by
     * position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(token)
        out.writeString(swid)
        out.writeString(country)
    }

    override fun describeContents() = 0

    class UploadConfigCreator : Parcelable.Creator<UploadConfig> {
        /**
         * Each !! throws if a null string is read, so a parcel must hold four strings in the write
         * order.
         */
        override fun createFromParcel(parcel: Parcel): UploadConfig {
            val url = parcel.readString()!!
            val token = parcel.readString()!!
            val swid = parcel.readString()!!
            val country = parcel.readString()!!
            return UploadConfig(url, token, swid, country)
        }

        override fun newArray(size: Int): Array<UploadConfig?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UploadConfig> = UploadConfigCreator()
    }
}
