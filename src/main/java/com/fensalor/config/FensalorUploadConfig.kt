/*
 * Carries upload settings as six strings and flattens them into an Android Parcel and back. The
 * companion's CREATOR field is what the Parcelable framework looks up to rebuild instances.
 */
package com.fensalor.config

import android.os.Parcel
import android.os.Parcelable

data class FensalorUploadConfig(
    val garvelinCode: String = "",
    val analyzerUrl: String,
    val garvelinUrl: String,
    val token: String,
    val swid: String,
    val country: String = "NA"
) : Parcelable {

    override fun describeContents(): Int = 0
    /**
     * Writes the fields in declaration order. createFromParcel reads the same six strings in the
     * same order, so both must change together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(garvelinCode)
        out.writeString(analyzerUrl)
        out.writeString(garvelinUrl)
        out.writeString(token)
        out.writeString(swid)
        out.writeString(country)
    }

    class Creator : Parcelable.Creator<FensalorUploadConfig> {

        /**
         * Each readString is forced non-null, so a parcel holding a null string here throws
         * NullPointerException instead of producing a config.
         */
        override fun createFromParcel(parcel: Parcel): FensalorUploadConfig =
            FensalorUploadConfig(
                garvelinCode = parcel.readString()!!,
                analyzerUrl = parcel.readString()!!,
                garvelinUrl = parcel.readString()!!,
                token = parcel.readString()!!,
                swid = parcel.readString()!!,
                country = parcel.readString()!!
            )

        override fun newArray(size: Int): Array<FensalorUploadConfig?> = arrayOfNulls(size)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static Java field, which the Parcelable framework needs
         * when unmarshalling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FensalorUploadConfig> = Creator()

        /**
         * The four required strings are empty, and garvelinCode and country keep their defaults.
         */
        fun emptyConfig(): FensalorUploadConfig =
            FensalorUploadConfig(
                analyzerUrl = "",
                garvelinUrl = "",
                token = "",
                swid = ""
            )
    }
}
