/*
 * Writes the profile id and then the name of a settings object, and reads them back in that same
 * order.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parceler;

public class GKPumpEventSettings_EasyParcelParceler implements Parceler<GKPumpEventSettings> {
    @Override public void readFromParcel(GKPumpEventSettings object, Parcel parcel) {
        object.profileId = parcel.readString();
        object.profileName = parcel.readString();
    }

    @Override public void writeToParcel(GKPumpEventSettings object, Parcel parcel, int flags) {
        parcel.writeString(object.profileId);
        parcel.writeString(object.profileName);
    }

    /**
     * The settings class is abstract and cannot be instantiated here, so this parceler provides no
     * creator and returns null.
     */
    @Override public Parcelable.Creator<GKPumpEventSettings> getCreator() { return null; }
}
