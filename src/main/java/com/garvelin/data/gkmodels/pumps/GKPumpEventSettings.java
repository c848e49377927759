/*
 * Abstract parcelable and serializable base for pump event settings. It holds a profile id and a
 * profile name, which Gson reads and writes under the keys profileId and profileName. The
 * package-private constructor sets both fields at once, and the copier and parceler for this class
 * handle only these two fields.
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
public abstract class GKPumpEventSettings extends EasyParcelable implements Serializable {

    public static final Parcelable.Creator<GKPumpEventSettings> CREATOR = Parcelables.getCreator(GKPumpEventSettings.class);

    public GKPumpEventSettings() {}

    GKPumpEventSettings(String profileId, String profileName) {
        this.profileId = profileId;
        this.profileName = profileName;
    }

    @SerializedName(PROFILE_ID_JSON_NAME)
    protected String profileId;

    @SerializedName(PROFILE_NAME_JSON_NAME)
    protected String profileName;

    /**
     * Visible to the whole package, unlike the private profile key names below it.
     */
    static final String SEGMENTS_JSON_NAME = "segments";
    private static final String PROFILE_ID_JSON_NAME = "profileId";
    private static final String PROFILE_NAME_JSON_NAME = "profileName";
}
