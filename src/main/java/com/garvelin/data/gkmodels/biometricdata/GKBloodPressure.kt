/*
 * Holds one blood pressure reading of systolic, diastolic and heart-rate integers, stored by
 * ORMLite in "bloodPressures" and exposed to callers through GKBloodPressureEntry. JSON conversion
 * goes through GKBloodPressureGson: getGsonFields lets the parent fill source and manual, then
 * adds the three readings, and the gson constructor copies them back the same way. The same
 * constants name both the columns and the JSON keys, so renaming one renames the other.
 */
package com.garvelin.data.gkmodels.biometricdata

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKObject
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel
import java.util.Date

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKBloodPressure.TABLE_NAME)
class GKBloodPressure : GKBiometricData, GKBloodPressureEntry {
    @JvmField
    @SerializedName(SYSTOLIC)
    @DatabaseField(columnName = SYSTOLIC, dataType = DataType.INTEGER)
    var systolic: Int = 0

    @JvmField
    @SerializedName(DIASTOLIC)
    @DatabaseField(columnName = DIASTOLIC, dataType = DataType.INTEGER)
    var diastolic: Int = 0

    @JvmField
    @SerializedName(HEART_RATE)
    @DatabaseField(columnName = HEART_RATE, dataType = DataType.INTEGER)
    var heartRate: Int = 0

    /**
     * Returns the timestampGMT inherited through GKEvent.
     */
    override fun getTimestamp(): Date = timestampGMT

    override fun getSystolic(): Int {
        return systolic
    }

    override fun getDiastolic(): Int {
        return diastolic
    }

    override fun getSource(): String? {
        return source
    }

    /**
     * A reading counts as corrupt when either pressure is zero, which is also the default for a
     * new or unfilled object. For example, 120 over 0 gives true. Heart rate is not checked, so
     * 120 over 80 with heart rate 0 gives false.
     */
    override fun hasCorruptData(): Boolean {
        return systolic == 0 || diastolic == 0
    }

    /**
     * Used by CREATOR.createFromParcel.
     */
    constructor(parcel: Parcel) : super(parcel)

    /**
     * The gson fields default to 0, so JSON missing a pressure key produces a reading for which
     * hasCorruptData returns true.
     */
    constructor(gson: GKBloodPressureGson) : super() {
        super.fromGson(gson)
        this.systolic = gson.systolic
        this.diastolic = gson.diastolic
        this.heartRate = gson.heartRate
    }

    constructor() : super()

    /**
     * The parent fills source and manual first. The three integers are then copied onto the same
     * gson object, which is returned.
     */
    private fun getGsonFields(context: Context, gson: GKBloodPressureGson): GKBloodPressureGson {
        super.getGsonFields(gson)
        gson.systolic = systolic
        gson.diastolic = diastolic
        gson.heartRate = heartRate
        return gson
    }

    /**
     * The explicit GKBloodPressureGson type makes Gson write the three readings along with the
     * inherited fields.
     */
    override fun getJsonElement(context: Context): JsonElement {
        val gson = getGsonFields(context, GKBloodPressureGson())
        return Gson().toJsonTree(gson, GKBloodPressureGson::class.java)
    }

    override fun toGson(context: Context): GKObject.GKObjectGson {
        return getGsonFields(context, GKBloodPressureGson())
    }

    class GKBloodPressureGson : GKBiometricDataGson() {
        @SerializedName(SYSTOLIC)
        var systolic = 0

        @SerializedName(DIASTOLIC)
        var diastolic = 0

        @SerializedName(HEART_RATE)
        var heartRate = 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GKBloodPressure> = object : Parcelable.Creator<GKBloodPressure> {
            override fun createFromParcel(source: Parcel): GKBloodPressure {
                return GKBloodPressure(source)
            }

            override fun newArray(size: Int): Array<GKBloodPressure?> {
                return arrayOfNulls(size)
            }
        }

        const val TABLE_NAME = "bloodPressures"

        const val SYSTOLIC = "systolic"
        const val DIASTOLIC = "diastolic"
        const val HEART_RATE = "heartRate"
    }
}
