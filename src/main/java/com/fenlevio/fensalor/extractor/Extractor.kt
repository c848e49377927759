/*
 * Describes an extractor by name, type and native flag, and lets it travel across Android Parcels;
 * equality and hashing use all three fields.
 */
package com.fenlevio.fensalor.extractor

import android.os.Parcel
import android.os.Parcelable

class Extractor(val name: String, val type: ExtractorType, val isNative: Boolean) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Extractor) return false

        if (name != other.name) return false
        if (type != other.type) return false
        if (isNative != other.isNative) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + isNative.hashCode()
        return result
    }

    override fun toString() = "Extractor(name=$name, type=$type, isNative=$isNative)"

    /**
     * Writes name, type and flag in the order createFromParcel reads them back, and changing one
     * side without the other misreads the fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        // The enum is stored by its constant name, so renaming an ExtractorType constant makes
        // valueOf throw on parcels written with the old name.
        out.writeString(type.name)
        out.writeInt(if (isNative) 1 else 0)
    }

    override fun describeContents() = 0

    class ExtractorCreator : Parcelable.Creator<Extractor> {
        override fun createFromParcel(parcel: Parcel): Extractor {
            // A null string here throws a NullPointerException rather than producing an Extractor.
            val name = parcel.readString()!!
            val type = ExtractorType.valueOf(parcel.readString()!!)
            val isNative = parcel.readInt() != 0
            return Extractor(name, type, isNative)
        }

        override fun newArray(size: Int): Array<Extractor?> = kotlin.arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Extractor> = ExtractorCreator()
    }
}
