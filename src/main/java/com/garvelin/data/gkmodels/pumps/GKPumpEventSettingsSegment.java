/*
 * One settings segment, holding an id, integer start and end, and a float rate. Gson maps it under
 * fixed JSON keys, and it is parcelable through the library. equals and hashCode are built from
 * the same three numeric fields.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
public class GKPumpEventSettingsSegment extends EasyParcelable implements Serializable {

    public static final Parcelable.Creator<GKPumpEventSettingsSegment> CREATOR = Parcelables.getCreator(GKPumpEventSettingsSegment.class);

    @SerializedName(SEGMENT_ID_JSON_NAME)
    public String segmentId;

    @SerializedName(START_JSON_NAME)
    public int start;

    @SerializedName(END_JSON_NAME)
    public int end;

    @SerializedName(RATE_JSON_NAME)
    public float rate;

    private static final String SEGMENT_ID_JSON_NAME = "segmentId";
    private static final String START_JSON_NAME = "start";
    private static final String END_JSON_NAME = "end";
    private static final String RATE_JSON_NAME = "rate";

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == this)
            return true;
        if (!(otherObject instanceof GKPumpEventSettingsSegment))
            return false;

        GKPumpEventSettingsSegment other = (GKPumpEventSettingsSegment)otherObject;

        // Equality looks only at start, end and rate, so two segments with different segmentId
        // values still compare equal.
        return (other.start == this.start) && (other.end == this.end) && (other.rate == this.rate);
    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        // Zero maps to hash 0, so 0.0f and -0.0f, which == treats as equal in equals, also get the
        // same hash. For example, start 0, end 60 and rate 1.5f give 31*60 + 1069547520 =
        // 1069549380.
        result = 31 * result + (rate == 0f ? 0 : Float.floatToIntBits(rate));
        return result;
    }
}
