/*
 * A basal suspension record stored in the suspend_basals table, holding a Type plus the rates at
 * its start and on resume alongside the GKBasal fields. Type maps between its constants and
 * lowercase JSON strings. fromGson turns an unknown or null string into a null type, and
 * getGsonFields writes a null type as a JSON null. toGson fills a fresh GKSuspendBasalGson with
 * the base fields first, getJsonElement serializes it, and the medication value is always zero.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKSuspendBasal.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKSuspendBasal extends GKBasal {
    public static final String TABLE_NAME = "suspend_basals";

    private static final String TYPE_JSON_NAME = "type";
    private static final String RATE_AT_START_JSON_NAME = "rateAtStart";
    private static final String RATE_AT_RESUME_JSON_NAME = "rateAtResume";

    /**
     * ENUM_INTEGER stores the constant's ordinal. Reordering Type constants, or inserting one
     * mid-list, changes how existing rows read back; appending at the end keeps existing rows
     * intact.
     */
    @DatabaseField(columnName = TYPE_JSON_NAME, dataType = DataType.ENUM_INTEGER)
    public Type type;

    @DatabaseField(canBeNull = false, columnName = RATE_AT_START_JSON_NAME)
    public float rateAtStart;

    @DatabaseField(canBeNull = false, columnName = RATE_AT_RESUME_JSON_NAME)
    public float rateAtResume;

    /**
     * Its JSON form is the lowercase string constant of each value, not the constant name.
     */
    public enum Type{
        AUTOMATIC,
        MANUAL,
        OTHER,
        LGS,
        PLGS;

        private static final String AUTOMATIC_STRING = "automatic";
        private static final String MANUAL_STRING = "manual";
        private static final String OTHER_STRING = "other";
        private static final String LGS_STRING = "lgs";
        private static final String PLGS_STRING = "plgs";

        /**
         * Returns null for null or for any string not listed. The match is exact and
         * case-sensitive, so "LGS" in upper case gives null while "lgs" gives LGS.
         */
        public static Type fromString(String stringValue){
            if (stringValue == null) {
                return null;
            }
            switch(stringValue){
                case AUTOMATIC_STRING:
                    return AUTOMATIC;
                case MANUAL_STRING:
                    return MANUAL;
                case OTHER_STRING:
                    return OTHER;
                case LGS_STRING:
                    return LGS;
                case PLGS_STRING:
                    return PLGS;
                default:
                    return null;
            }
        }

        @Override
        public String toString(){
            switch(this){
                case AUTOMATIC:
                    return AUTOMATIC_STRING;
                case MANUAL:
                    return MANUAL_STRING;
                case OTHER:
                    return OTHER_STRING;
                case LGS:
                    return LGS_STRING;
                case PLGS:
                    return PLGS_STRING;
                default:
                    return "";
            }
        }

    }

    public GKSuspendBasal() {
        super();
    }

    public GKSuspendBasal(GKSuspendBasalGson fromGson) {
        super();
        this.fromGson(fromGson);
    }

    private GKSuspendBasalGson getGsonFields(Context context, GKSuspendBasalGson gsonObject) {
        super.getGsonFields(context, gsonObject);
        // A null type, or one whose toString() is empty, is written as a null JSON value rather
        // than an empty string.
        gsonObject.type = this.type != null && !this.type.toString().isEmpty() ? this.type.toString() : null;
        gsonObject.rateAtStart = this.rateAtStart;
        gsonObject.rateAtResume = this.rateAtResume;
        return gsonObject;
    }

    public void fromGson(GKSuspendBasalGson gsonObject) {
        super.fromGson(gsonObject);
        // An unrecognized or missing string becomes a null type rather than throwing.
        this.type = Type.fromString(gsonObject.type);
        this.rateAtStart = gsonObject.rateAtStart;
        this.rateAtResume = gsonObject.rateAtResume;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKSuspendBasalGson scheduledSaved = (GKSuspendBasalGson) this.toGson(context);

        return new Gson().toJsonTree(scheduledSaved, GKSuspendBasalGson.class);
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        GKSuspendBasalGson objectToReturn = new GKSuspendBasalGson();
        objectToReturn = this.getGsonFields(context, objectToReturn);

        return objectToReturn;
    }

    @Override
    public float getMedicationValue() {
        // Always 0, regardless of duration, rateAtStart or rateAtResume.
        return 0f;
    }

    public static class GKSuspendBasalGson extends GKBasalGson implements Gsonable<GKSuspendBasal> {
        @SerializedName(TYPE_JSON_NAME)
        public String type;

        @SerializedName(RATE_AT_START_JSON_NAME)
        public float rateAtStart;

        @SerializedName(RATE_AT_RESUME_JSON_NAME)
        public float rateAtResume;
    }

    /**
     * Uses the same JSON keys as GKSuspendBasalGson, with every value held as a String.
     */
    private class GKSuspendBasalErrorGson extends GKBasalErrorGson {
        @SerializedName(TYPE_JSON_NAME)
        public String type;

        @SerializedName(RATE_AT_START_JSON_NAME)
        public String rateAtStart;

        @SerializedName(RATE_AT_RESUME_JSON_NAME)
        public String rateAtResume;
    }

    /**
     * Creator obtained from Parcelables and published as the static CREATOR that Android's Parcel
     * code looks up.
     */
    public static final Parcelable.Creator<GKSuspendBasal> CREATOR = Parcelables.getCreator(GKSuspendBasal.class);
}
