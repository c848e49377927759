/*
 * Represents one bolus read from a pump. It is stored as a row in an ORMLite table, passed between
 * Android components as a Parcelable, and converted to and from a JSON transfer object. On the way
 * in, fromGson copies a GKBolusGson into the fields, with the superclass filling the shared pump
 * fields first. On the way out, getGsonFields copies the fields back, and getJsonElement
 * serializes the result with Gson. The insulin and carb interface methods report insulinDelivered
 * and carbsInput. Every extended-bolus value is fixed at zero.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKBolus.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKBolus extends GKPumpObject implements GKInsulinEntry, GKCarbEntry {
    /**
     * Each *_FIELD_NAME constant below is passed as an ORMLite columnName. Changing one of these
     * strings changes which column the field maps to, so existing rows would no longer line up
     * with it.
     */
    public static final String TABLE_NAME = "boluses";
    // field names

    public static final String INSULIN_PROGRAMMED_FIELD_NAME = "insulinProgrammed";
    public static final String INSULIN_DELIVERED_FIELD_NAME = "insulinDelivered";
    public static final String BLOOD_GLUCOSE_INPUT_FIELD_NAME = "bloodGlucoseInput";
    public static final String CARBS_INPUT_FIELD_NAME = "carbsInput";
    public static final String INSULIN_RECOMMENDATION_FOR_CORRECTION_FIELD_NAME = "insulinRecommendationForCorrection";
    public static final String INSULIN_RECOMMENDATION_FOR_CARBS_FIELD_NAME = "insulinRecommendationForCarbs";
    public static final String INSULIN_SENSITIVITY_FACTOR_FIELD_NAME = "insulinSensitivityFactor";
    public static final String CARBS_RATIO_FIELD_NAME = "carbsRatio";
    public static final String TOTAL_INSULIN_RECOMMENDATION_FIELD_NAME = "totalInsulinRecommendation";
    public static final String OVERRIDE_FIELD_NAME = "override";
    public static final String TARGET_BLOOD_GLUCOSE_FIELD_NAME = "targetBloodGlucose";
    public static final String INSULIN_ON_BOARD_FIELD_NAME = "insulinOnBoard";
    public static final String TYPE_FIELD_NAME = "type";

    /**
     * Android looks for a static field named CREATOR when it rebuilds a Parcelable from a Parcel.
     * This one is obtained from the EasyParcel library for this class.
     */
    public static final Parcelable.Creator<GKBolus> CREATOR = Parcelables.getCreator(GKBolus.class);

    /**
     * These columns are declared non-null, and their fields are primitives, so a value that was
     * never set is stored as 0 rather than NULL.
     */
    @DatabaseField(columnName = INSULIN_PROGRAMMED_FIELD_NAME, canBeNull = false)
    public float insulinProgrammed;

    @DatabaseField(columnName = INSULIN_DELIVERED_FIELD_NAME, canBeNull = false)
    public float insulinDelivered;

    @DatabaseField(columnName = BLOOD_GLUCOSE_INPUT_FIELD_NAME, canBeNull = false)
    public int bloodGlucoseInput;

    @DatabaseField(columnName = CARBS_INPUT_FIELD_NAME, canBeNull = false)
    public float carbsInput;

    @DatabaseField(columnName = INSULIN_RECOMMENDATION_FOR_CORRECTION_FIELD_NAME, canBeNull = false)
    public float insulinRecommendationForCorrection;

    @DatabaseField(columnName = INSULIN_RECOMMENDATION_FOR_CARBS_FIELD_NAME, canBeNull = false)
    public float insulinRecommendationForCarbs;

    @DatabaseField(columnName = INSULIN_SENSITIVITY_FACTOR_FIELD_NAME, canBeNull = false)
    public int insulinSensitivityFactor;

    @DatabaseField(columnName = CARBS_RATIO_FIELD_NAME, canBeNull = false)
    public float carbsRatio;

    @DatabaseField(columnName = TOTAL_INSULIN_RECOMMENDATION_FIELD_NAME, canBeNull = false)
    public float totalInsulinRecommendation;

    @DatabaseField(columnName = OVERRIDE_FIELD_NAME, canBeNull = false)
    public float override;

    @DatabaseField(columnName = TARGET_BLOOD_GLUCOSE_FIELD_NAME, canBeNull = false)
    public int targetBloodGlucose;

    @DatabaseField(columnName = INSULIN_ON_BOARD_FIELD_NAME, canBeNull = false)
    public float insulinOnBoard;

    /**
     * ENUM_INTEGER stores the enum's ordinal. Reordering MANUAL and SUGGESTED would change the
     * meaning of rows already saved. Unlike the columns above, this column allows NULL, which is
     * what a null type is stored as.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_INTEGER)
    public Type type;

    /**
     * The carb-entry interface methods with no pump data behind them return null here: there is no
     * carb name and calories are unknown.
     */
    @Override
    public String getCarbName() {
        return null;
    }

    @Override
    public Float getInitialDelivery() {
        return 0.0f;
    }

    @Override
    public Float getExtendedDelivery() {
        return 0.0f;
    }

    @Override
    public float getDuration() {
        return 0.0f;
    }

    @Override
    public Float getCalories() {
        return null;
    }

    public GKBolus() {}

    /**
     * Fills both the inherited pump fields and the bolus fields by delegating to fromGson.
     */
    public GKBolus(GKBolusGson gkBolusGson) {
        fromGson(gkBolusGson);
    }

    /**
     * super(other) copies the inherited fields first. Any bolus field added to this class must
     * also be copied here, or copies made this way will silently drop it.
     */
    public GKBolus(GKBolus other) {
        super(other);
        insulinProgrammed = other.insulinProgrammed;
        insulinDelivered = other.insulinDelivered;
        bloodGlucoseInput = other.bloodGlucoseInput;
        carbsInput = other.carbsInput;
        insulinRecommendationForCorrection = other.insulinRecommendationForCorrection;
        insulinRecommendationForCarbs = other.insulinRecommendationForCarbs;
        insulinSensitivityFactor = other.insulinSensitivityFactor;
        carbsRatio = other.carbsRatio;
        totalInsulinRecommendation = other.totalInsulinRecommendation;
        override = other.override;
        targetBloodGlucose = other.targetBloodGlucose;
        insulinOnBoard = other.insulinOnBoard;
        type = other.type;
    }

    /**
     * Type maps to lowercase strings in JSON through fromString and toString, while the database
     * stores its ordinal.
     */
    public enum Type {
        MANUAL, SUGGESTED;

        private static final String MANUAL_STRING = "manual";
        private static final String SUGGESTED_STRING = "suggested";

        /**
         * Returns null both for null input and for any string that is not an exact match. String
         * switches are case-sensitive, so "Manual" gives null and only "manual" gives MANUAL.
         */
        public static Type fromString(String string) {
            Type type = null;
            if (string != null) {
                switch (string) {
                    case MANUAL_STRING:
                        type = MANUAL;
                        break;
                    case SUGGESTED_STRING:
                        type = SUGGESTED;
                        break;
                }
            }
            return type;
        }

        @Override
        public String toString() {
            switch (this) {
                case MANUAL:
                    return MANUAL_STRING;
                case SUGGESTED:
                    return SUGGESTED_STRING;
            }
            // This is reached only by a constant with no case above. getGsonFields turns the empty
            // string into a JSON null.
            return "";
        }
    }

    @Override
    public boolean isFromPump() {
        return true;
    }

    @Override
    public boolean isExtendedBolus() {
        return false;
    }

    /**
     * Boxes carbsInput, so the result is never null; a bolus without carbs reports 0.
     */
    @Override
    public Float getCarbValue() {
        return carbsInput;
    }

    @Override
    public boolean hasInsulin() {
        return true;
    }

    /**
     * Both the medication value and the insulin value come from insulinDelivered, not
     * insulinProgrammed.
     */
    @Override
    public float getMedicationValue() {
        return insulinDelivered;
    }

    /**
     * Widens the float to a double, so binary rounding shows: 0.1f becomes 0.10000000149011612.
     */
    @Override
    public double getMedicationValueAsDouble() {
        return getMedicationValue();
    }

    @Override
    public float getInsulinValue() {
        return insulinDelivered;
    }

    @Override
    public double getInsulinValueAsDouble() {
        return getInsulinValue();
    }

    /**
     * Adds only the correction part and the carbs part. It does not read
     * totalInsulinRecommendation or override. For example, 1.5 + 2.25 gives 3.75.
     */
    public float getRecommendedUnits() {
        return insulinRecommendationForCorrection +insulinRecommendationForCarbs;
    }

    /**
     * Uses the inherited pumpTimestamp field as this entry's time.
     */
    @Override
    public Date getTimestamp() {
        return pumpTimestamp;
    }

    @Override
    public String getName() {
        return "Bolus";
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast holds because toGson in this class builds and returns a GKBolusGson.
        GKBolusGson gkBolusGson = (GKBolusGson) toGson(context);
        return new Gson().toJsonTree(gkBolusGson, GKBolusGson.class);
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        // GKBolusGson is an inner class, so this instance becomes the enclosing instance of the
        // new object.
        return getGsonFields(context, new GKBolusGson());
    }

    GKBolusGson getGsonFields(Context context, GKBolusGson gkBolusGson) {
        // The superclass writes the shared pump fields before the bolus-specific ones are copied.
        super.getGsonFields(context, gkBolusGson);
        gkBolusGson.insulinProgrammed = insulinProgrammed;
        gkBolusGson.insulinDelivered = insulinDelivered;
        gkBolusGson.bloodGlucoseInput = bloodGlucoseInput;
        gkBolusGson.carbsInput = carbsInput;
        gkBolusGson.insulinRecommendationForCorrection = insulinRecommendationForCorrection;
        gkBolusGson.insulinRecommendationForCarbs = insulinRecommendationForCarbs;
        gkBolusGson.insulinSensitivityFactor = insulinSensitivityFactor;
        gkBolusGson.carbsRatio = carbsRatio;
        gkBolusGson.totalInsulinRecommendation = totalInsulinRecommendation;
        gkBolusGson.override = override;
        gkBolusGson.targetBloodGlucose = targetBloodGlucose;
        gkBolusGson.insulinOnBoard = insulinOnBoard;
        // A null type, or one whose string is empty, is sent as JSON null. For example, SUGGESTED
        // is sent as "suggested".
        if (type != null) {
            gkBolusGson.type = !type.toString().isEmpty() ? type.toString() : null;
        } else {
            gkBolusGson.type = null;
        }
        return gkBolusGson;
    }

    public void fromGson(GKBolusGson gkBolusGson) {
        // The inherited fields are restored first. The type string is parsed with fromString, so
        // an unrecognised value leaves type null.
        super.fromGson(gkBolusGson);
        insulinProgrammed = gkBolusGson.insulinProgrammed;
        insulinDelivered = gkBolusGson.insulinDelivered;
        bloodGlucoseInput = gkBolusGson.bloodGlucoseInput;
        carbsInput = gkBolusGson.carbsInput;
        insulinRecommendationForCorrection = gkBolusGson.insulinRecommendationForCorrection;
        insulinRecommendationForCarbs = gkBolusGson.insulinRecommendationForCarbs;
        insulinSensitivityFactor = gkBolusGson.insulinSensitivityFactor;
        carbsRatio = gkBolusGson.carbsRatio;
        totalInsulinRecommendation = gkBolusGson.totalInsulinRecommendation;
        override = gkBolusGson.override;
        targetBloodGlucose = gkBolusGson.targetBloodGlucose;
        insulinOnBoard = gkBolusGson.insulinOnBoard;
        type = Type.fromString(gkBolusGson.type);
    }

    /**
     * Uses the same JSON keys as GKBolusGson, but every value is held as a String instead of a
     * number or enum.
     */
    public class GKBolusErrorGson extends GKPumpObjectErrorGson {

        @SerializedName("insulinProgrammed")
        public String insulinProgrammed;

        @SerializedName("insulinDelivered")
        public String insulinDelivered;

        @SerializedName("bloodGlucoseInput")
        public String bloodGlucoseInput;

        @SerializedName("carbsInput")
        public String carbsInput;

        @SerializedName("insulinRecommendationForCorrection")
        public String insulinRecommendationForCorrection;

        @SerializedName("insulinRecommendationForCarbs")
        public String insulinRecommendationForCarbs;

        @SerializedName("insulinSensitivityFactor")
        public String insulinSensitivityFactor;

        @SerializedName("carbsRatio")
        public String carbsRatio;

        @SerializedName("totalInsulinRecommendation")
        public String totalInsulinRecommendation;

        @SerializedName("override")
        public String override;

        @SerializedName("targetBloodGlucose")
        public String targetBloodGlucose;

        @SerializedName("insulinOnBoard")
        public String insulinOnBoard;

        @SerializedName("type")
        public String type;
    }

    /**
     * The JSON shape of a bolus: the keys match the column names and type is a lowercase string.
     * Because it is a non-static inner class, every instance is tied to an enclosing GKBolus.
     */
    public class GKBolusGson extends GKPumpObjectGson implements Gsonable<GKBolus> {
        @SerializedName("insulinProgrammed")
        public float insulinProgrammed;

        @SerializedName("insulinDelivered")
        public float insulinDelivered;

        @SerializedName("bloodGlucoseInput")
        public int bloodGlucoseInput;

        @SerializedName("carbsInput")
        public float carbsInput;

        @SerializedName("insulinRecommendationForCorrection")
        public float insulinRecommendationForCorrection;

        @SerializedName("insulinRecommendationForCarbs")
        public float insulinRecommendationForCarbs;

        @SerializedName("insulinSensitivityFactor")
        public int insulinSensitivityFactor;

        @SerializedName("carbsRatio")
        public float carbsRatio;

        @SerializedName("totalInsulinRecommendation")
        public float totalInsulinRecommendation;

        @SerializedName("override")
        public float override;

        @SerializedName("targetBloodGlucose")
        public int targetBloodGlucose;

        @SerializedName("insulinOnBoard")
        public float insulinOnBoard;

        @SerializedName("type")
        public String type;
    }
}
