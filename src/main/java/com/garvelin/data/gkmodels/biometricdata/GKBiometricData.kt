/*
 * Abstract base for biometric readings that adds a source string and a manual flag to GKEvent,
 * maps both to ORMLite columns, and carries them through JSON, parcels and copies. Each conversion
 * path (gson object, JsonObject, copy source) lets GKEvent handle its own part through super and
 * then copies these two fields. Subclasses extend getGsonFields and fromGson by calling these
 * versions before adding their own values.
 */
package com.garvelin.data.gkmodels.biometricdata

import android.os.Parcel
import android.os.Parcelable
import com.garvelin.data.gkmodels.GKEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import net.belnozo.easycopy.annotation.EasyCopy
import net.belnozo.easyparcel.annotation.EasyParcel

@EasyCopy
@EasyParcel
abstract class GKBiometricData : GKEvent {

    @JvmField
    @DatabaseField(columnName = SOURCE_FIELD_NAME, canBeNull = true, dataType = DataType.STRING)
    var source : String? = "";

    /**
     * A non-null column that stays false unless setManual, fromGson or the copy constructor sets
     * it.
     */
    @JvmField
    @DatabaseField(columnName = "manual", canBeNull = false, dataType = DataType.BOOLEAN)
    var manual : Boolean = false;

    /**
     * Marks the reading as entered by hand. The source becomes the string "manual", the same text
     * used as the JSON key of the manual flag.
     */
    fun setManual() {
        manual = true;
        source = MANUAL;
    }

    protected constructor() {
        manual = false;
        source = "";
    }

    /**
     * Unlike the entity, source defaults to null here, so JSON with no "source" key leaves the
     * reading with a null source after fromGson.
     */
    open class GKBiometricDataGson : GKEventGson() {

        @SerializedName(SOURCE_JSON_NAME)
        var source: String? = null

        @SerializedName(MANUAL)
        var manual: Boolean = false
    }


    /**
     * The JsonObject is read twice: once by GKEvent, and again here into GKBiometricDataGson to
     * pick up manual and source.
     */
    protected constructor(json: JsonObject?) : super(json) {
        val gson = Gson().fromJson(json, GKBiometricDataGson::class.java)
        fromGson(gson)
    }

    protected constructor(parcel: Parcel?) : super(parcel)

    protected fun fromGson(gson: GKBiometricDataGson) {
        super.fromGson(gson)
        this.manual = gson.manual;
        this.source = gson.source;
    }

    protected fun getGsonFields(gson: GKBiometricDataGson): GKBiometricDataGson {
        super.getGsonFields(gson)
        gson.manual = manual;
        gson.source = source;
        return gson
    }

    /**
     * After GKEvent copies its own part, both fields are taken from the given reading.
     */
    protected constructor(source: GKBiometricData) : super(source) {
        this.manual = source.manual;
        this.source = source.source;
    }

    companion object {
        // Abstract type: concrete subclasses supply their own creators.
        @JvmField val CREATOR: Parcelable.Creator<GKBiometricData> = object : Parcelable.Creator<GKBiometricData> {
            override fun createFromParcel(source: Parcel): GKBiometricData? {
                return null
            }

            override fun newArray(size: Int): Array<GKBiometricData?> {
                return arrayOfNulls(size)
            }
        }

        const val SOURCE_JSON_NAME = "source"
        const val SOURCE_FIELD_NAME = "biometric_data_source"

        const val MANUAL = "manual";
    }
}
