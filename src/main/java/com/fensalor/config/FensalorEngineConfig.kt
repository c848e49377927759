package com.fensalor.config

import android.os.Parcel
import android.os.Parcelable

data class FensalorEngineConfig(
    val uploadConfig: FensalorUploadConfig = FensalorUploadConfig.emptyConfig(),
    val scanLimit: Int = 4,
    val logLevel: Int = 0
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Upload config fields are written first, then scanLimit and logLevel. createFromParcel reads them in
     * this order, so both must change together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        uploadConfig.writeToParcel(out, flags)
        out.writeInt(scanLimit)
        out.writeInt(logLevel)
    }

    companion object CREATOR : Parcelable.Creator<FensalorEngineConfig> {

        override fun createFromParcel(parcel: Parcel): FensalorEngineConfig =
            FensalorEngineConfig(
                uploadConfig = FensalorUploadConfig.CREATOR.createFromParcel(parcel),
                scanLimit = parcel.readInt(),
                logLevel = parcel.readInt()
            )

        override fun newArray(size: Int): Array<FensalorEngineConfig?> = arrayOfNulls(size)
    }
}
