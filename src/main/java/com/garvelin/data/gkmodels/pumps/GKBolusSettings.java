/*
 * Holds the bolus settings of one pump profile as four arrays of time segments: sensitivity
 * factor, insulin-to-carb ratio, target blood glucose and correction threshold. Each array has its
 * own JSON key. The profile id and name belong to the superclass. equals compares the profiles
 * list by list and element by element.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKBolusSettings extends GKPumpEventSettings {

    private static final String ISF_SEGMENTS_JSON_NAME = "isfSegments";
    private static final String ITCR_SEGMENTS_JSON_NAME = "insulinToCarbRatioSegments";

    private static final String TARGET_BG_SEGMENTS_JSON_NAME = "targetBgSegments";
    private static final String BGCT_SEGMENTS_JSON_NAME = "bgCorrectionThresholdSegments";


    public static final Parcelable.Creator<GKBolusSettings> CREATOR = Parcelables.getCreator(GKBolusSettings.class);

    /**
     * A fixed serialVersionUID keeps Java-serialized forms compatible across builds, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 4235834323524384049L;

    @SerializedName(ISF_SEGMENTS_JSON_NAME)
    public GKBolusSettingsSegment[] isfSegments;

    @SerializedName(ITCR_SEGMENTS_JSON_NAME)
    public GKBolusSettingsSegment[] insulinToCarbRatioSegments;

    @SerializedName(TARGET_BG_SEGMENTS_JSON_NAME)
    public GKBolusSettingsSegment[] targetBgSegments;

    @SerializedName(BGCT_SEGMENTS_JSON_NAME)
    public GKBolusSettingsSegment[] bgCorrectionThresholdSegments;

    public GKBolusSettings() {}

    /**
     * Passes the profile id and name to the superclass; every segment array starts out null.
     */
    public GKBolusSettings(String profileId, String profileName) {
        super(profileId, profileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GKBolusSettings)) {
            return false;
        } else {
            // For each of the four arrays that is non-null on this object, every one of its
            // indexes must exist in other and hold an equal segment. Extra elements in other are
            // not examined, so an isf list of [a] on this side and [a, b] on the other still
            // matches. An array that is null on this side skips that list entirely, and the
            // profile id and name are not compared here.
            GKBolusSettings other = (GKBolusSettings) obj;
            if (isfSegments != null)
                for (int i = 0; i < isfSegments.length; i++)
                    if (other.isfSegments == null || other.isfSegments.length <= i || !other.isfSegments[i].equals(isfSegments[i])) {
                        return false;
                    }
            if (insulinToCarbRatioSegments != null)
                for (int i = 0; i < insulinToCarbRatioSegments.length; i++)
                    if (other.insulinToCarbRatioSegments == null || other.insulinToCarbRatioSegments.length <= i || !other.insulinToCarbRatioSegments[i].equals(insulinToCarbRatioSegments[i])) {
                        return false;
                    }
            if (targetBgSegments != null)
                for (int i = 0; i < targetBgSegments.length; i++)
                    if (other.targetBgSegments == null || other.targetBgSegments.length <= i || !other.targetBgSegments[i].equals(targetBgSegments[i])) {
                        return false;
                    }
            if (bgCorrectionThresholdSegments != null)
                for (int i = 0; i < bgCorrectionThresholdSegments.length; i++)
                    if (other.bgCorrectionThresholdSegments == null || other.bgCorrectionThresholdSegments.length <= i || !other.bgCorrectionThresholdSegments[i].equals(bgCorrectionThresholdSegments[i])) {
                        return false;
                    }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the superclass, so the segment arrays have no effect on the hash.
        return super.hashCode();
    }
}
