/*
 * Describes one time segment of a bolus profile. It adds four optional values to the inherited
 * segment id, start, end and rate. Equality looks only at those four optional values.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKBolusSettingsSegment extends GKPumpEventSettingsSegment {

    /**
     * These three keys are package-visible, while the target blood glucose key stays private.
     */
    static final String INSULIN_SENSITIVITY_FACTOR_JSON_NAME = "insulinSensitivityFactor";
    static final String INSULIN_TO_CARBS_RATIO_JSON_NAME = "insulinToCarbsRatio";
    static final String BG_CORRECTION_THRESHOLD_JSON_NAME = "bgCorrectionThreshold";

    private static final String TARGET_BLOOD_GLUCOSE_JSON_NAME = "targetBloodGlucose";

    public static final Parcelable.Creator<GKBolusSettingsSegment> CREATOR = Parcelables.getCreator(GKBolusSettingsSegment.class);

    /**
     * Boxed types keep a key that is missing from the JSON as null rather than 0.
     */
    @SerializedName(INSULIN_SENSITIVITY_FACTOR_JSON_NAME)
    public Integer insulinSensitivityFactor;

    @SerializedName(INSULIN_TO_CARBS_RATIO_JSON_NAME)
    public Float insulinToCarbsRatio;

    @SerializedName(TARGET_BLOOD_GLUCOSE_JSON_NAME)
    public Integer targetBloodGlucose;

    @SerializedName(BG_CORRECTION_THRESHOLD_JSON_NAME)
    public Integer bgCorrectionThreshold;

    public GKBolusSettingsSegment() {}

    /**
     * Copies only the four inherited fields, leaving the bolus-specific values null.
     */
    public GKBolusSettingsSegment(GKPumpEventSettingsSegment other) {
        segmentId = other.segmentId;
        start = other.start;
        end = other.end;
        rate = other.rate;
    }

    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GKBolusSettingsSegment)) {
            return false;
        } else {
            // Each value is compared only when both sides hold one. An ISF of 50 against null
            // counts as equal, while 50 against 40 does not. segmentId, start, end and rate are
            // never compared.
            GKBolusSettingsSegment other = (GKBolusSettingsSegment) obj;
            if (other.insulinSensitivityFactor != null && insulinSensitivityFactor != null && !other.insulinSensitivityFactor.equals(insulinSensitivityFactor)) {
                return false;
            }

            if (other.insulinToCarbsRatio != null && insulinToCarbsRatio != null && !other.insulinToCarbsRatio.equals(insulinToCarbsRatio)) {
                return false;
            }

            if (other.targetBloodGlucose != null && targetBloodGlucose != null && !other.targetBloodGlucose.equals(targetBloodGlucose)) {
                return false;
            }

            //noinspection RedundantIfStatement
            if (other.bgCorrectionThreshold != null && bgCorrectionThreshold != null && !other.bgCorrectionThreshold.equals(bgCorrectionThreshold)) {
                return false;
            }

            return true;
        }
    }

    @Override public int hashCode() {
        // Delegates to the superclass, so the four optional values have no effect on the hash.
        return super.hashCode();
    }
}
