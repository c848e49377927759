/*
 * Basal settings profile holding an array of schedule segments, copied and parceled by generated
 * code. equals treats two settings as equal when they have the same runtime class and their
 * segment arrays match element by element. It does not compare profileId or profileName.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKBasalSettings extends GKPumpEventSettings {
	public static final Parcelable.Creator<GKBasalSettings> CREATOR = Parcelables.getCreator(GKBasalSettings.class);

    @SerializedName(value="segments")
    public GKPumpEventSettingsSegment[] segments;

    public GKBasalSettings() {
        super();
    }

    public GKBasalSettings(String profileId, String profileName) {
        super(profileId, profileName);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if(object == this) {
            return true;
        }

        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // GKBasalSettings.
        if (object == null || object.getClass() != getClass()) {
            return false;
        }

        GKBasalSettings basalSettingsEntry = (GKBasalSettings) object;

        // The segment arrays must both be null, or hold the same number of equal segments.
        if (segments == null ? basalSettingsEntry.segments != null : basalSettingsEntry.segments == null || basalSettingsEntry.segments.length != segments.length) return false;
        // Lengths already match here, so the inner null and bounds checks never fire. The loop
        // stops at the first unequal segment.
        if (segments != null) {
            for (int i = 0; i < segments.length; i++)
                if( basalSettingsEntry.segments == null || basalSettingsEntry.segments.length <= i || ! basalSettingsEntry.segments[i].equals(segments[i])) return false;
        }
        return true;
    }
}
