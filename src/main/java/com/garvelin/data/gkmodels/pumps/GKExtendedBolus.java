/*
 * Extends the bolus record with extended and combo delivery data: the initial and extended
 * amounts, the split and the duration, each stored in its own database column. For JSON it uses a
 * matching Gson transfer class: toGson fills a new GKExtendedBolusGson by running the parent's
 * field export and then adding the four extended fields, and fromGson reads them back in the same
 * layered way. getName treats a zero initial delivery as a pure extended bolus and any other
 * value, including null, as a combo. GKExtendedBolus_EasyCopyCopier copies these fields between
 * instances.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKExtendedBolus.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKExtendedBolus extends GKBolus {

    public static final String TABLE_NAME = "extended_boluses";

    /**
     * Each constant serves as both the database column name and the JSON key, so renaming one
     * changes both formats.
     */
    public final static String INITIAL_DELIVERY_JSON_NAME = "initialDelivery";
    public final static String EXTENDED_DELIVERY_JSON_NAME = "extendedDelivery";
    public final static String EXTENDED_BOLUS_SPLIT_JSON_NAME = "extendedBolusSplit";
    public final static String EXTENDED_BOLUS_DURATION_JSON_NAME = "extendedBolusDuration";

    /**
     * Creator looked up from Parcelables for this class, used when a GKExtendedBolus is read from
     * a Parcel.
     */
    public static final Parcelable.Creator<GKExtendedBolus> CREATOR = Parcelables.getCreator(GKExtendedBolus.class);

    /**
     * Boxed Float, so null (not recorded) stays distinct from 0, and getName relies on that
     * difference.
     */
    @DatabaseField(columnName = INITIAL_DELIVERY_JSON_NAME)
    public Float initialDelivery;

    @DatabaseField(columnName = EXTENDED_DELIVERY_JSON_NAME)
    public Float extendedDelivery;

    /**
     * Primitive column declared non-null; it defaults to 0 when never set.
     */
    @DatabaseField(canBeNull = false, columnName = EXTENDED_BOLUS_SPLIT_JSON_NAME)
    public int extendedBolusSplit;

    @DatabaseField(canBeNull = false, columnName = EXTENDED_BOLUS_DURATION_JSON_NAME)
    public float extendedBolusDuration;

    public GKExtendedBolus() {
    }

    /**
     * Copies only the dose and calculator fields from a plain bolus; guid, timestamps, pumpGuid,
     * logger and the four extended fields stay at their defaults (null or 0).
     */
    public GKExtendedBolus(GKBolus bolus) {
        this.insulinProgrammed = bolus.insulinProgrammed;
        this.insulinDelivered = bolus.insulinDelivered;
        this.bloodGlucoseInput = bolus.bloodGlucoseInput;
        this.carbsInput = bolus.carbsInput;
        this.insulinRecommendationForCorrection = bolus.insulinRecommendationForCorrection;
        this.insulinRecommendationForCarbs = bolus.insulinRecommendationForCarbs;
        this.insulinSensitivityFactor = bolus.insulinSensitivityFactor;
        this.carbsRatio = bolus.carbsRatio;
        this.totalInsulinRecommendation = bolus.totalInsulinRecommendation;
        this.override = bolus.override;
        this.targetBloodGlucose = bolus.targetBloodGlucose;
        this.insulinOnBoard = bolus.insulinOnBoard;
        this.type = bolus.type;
    }

    /**
     * Builds the instance entirely from a parsed Gson object through fromGson.
     */
    public GKExtendedBolus(GKExtendedBolusGson gsonObject) {
        fromGson(gsonObject);
    }

    /**
     * JSON transfer shape; the four extra fields use the same key constants as the database
     * columns.
     */
    public class GKExtendedBolusGson extends GKBolusGson {
        @SerializedName(INITIAL_DELIVERY_JSON_NAME)
        public Float initialDelivery;

        @SerializedName(EXTENDED_DELIVERY_JSON_NAME)
        public Float extendedDelivery;

        @SerializedName(EXTENDED_BOLUS_SPLIT_JSON_NAME)
        public int extendedBolusSplit;

        @SerializedName(EXTENDED_BOLUS_DURATION_JSON_NAME)
        public float extendedBolusDuration;

    }

    /**
     * Mirrors the extended JSON keys with String-typed fields, layered on GKBolusErrorGson.
     */
    private class GKExtendedBolusErrorGson extends GKBolusErrorGson {
        @SerializedName(INITIAL_DELIVERY_JSON_NAME)
        public String initialDelivery;

        @SerializedName(EXTENDED_DELIVERY_JSON_NAME)
        public String extendedDelivery;

        @SerializedName(EXTENDED_BOLUS_SPLIT_JSON_NAME)
        public String extendedBolusSplit;

        @SerializedName(EXTENDED_BOLUS_DURATION_JSON_NAME)
        public String extendedBolusDuration;
    }

    /**
     * Parent fields are filled first, then the four extended ones are added to the same object,
     * which is returned for chaining.
     */
    private GKExtendedBolusGson getGsonFields(Context context, GKExtendedBolusGson gsonObject) {
        super.getGsonFields(context, gsonObject);
        gsonObject.initialDelivery = initialDelivery;
        gsonObject.extendedDelivery = extendedDelivery;
        gsonObject.extendedBolusSplit = extendedBolusSplit;
        gsonObject.extendedBolusDuration = extendedBolusDuration;
        return gsonObject;
    }

    /**
     * Calls the parent first so the base bolus fields are set before the extended ones.
     */
    public void fromGson(GKExtendedBolusGson gsonObject) {
        super.fromGson(gsonObject);
        this.initialDelivery = gsonObject.initialDelivery;
        this.extendedDelivery = gsonObject.extendedDelivery;
        this.extendedBolusSplit = gsonObject.extendedBolusSplit;
        this.extendedBolusDuration = gsonObject.extendedBolusDuration;
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        // Passes a new GKExtendedBolusGson so the private overload can add the extended fields to
        // what the parent exports.
        return this.getGsonFields(context, new GKExtendedBolusGson());
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast holds because toGson above always returns a GKExtendedBolusGson; giving the
        // concrete class makes Gson write the extended fields as well as the base ones.
        return new Gson().toJsonTree((GKExtendedBolusGson) toGson(context), GKExtendedBolusGson.class);
    }

    @Override
    public String getName() {
        // initialDelivery 0.0f gives "Extended Bolus"; 1.5f or null gives "Combo Bolus".
        if (initialDelivery != null) {
            // The Float is unboxed here, and the null check above keeps this from throwing.
            if (initialDelivery == 0) {
                return "Extended Bolus";
            } else {
                return "Combo Bolus";
            }
        } else {
            return "Combo Bolus";
        }
    }

    @Override
    public Float getInitialDelivery() {
        return initialDelivery;
    }

    @Override
    public Float getExtendedDelivery() {
        return extendedDelivery;
    }

    @Override
    public float getDuration() {
        // The duration comes from extendedBolusDuration, the value stored in its own column.
        return extendedBolusDuration;
    }

    @Override
    public boolean isExtendedBolus() {
        // Returns true for every instance, whatever initialDelivery holds.
        return true;
    }
}
