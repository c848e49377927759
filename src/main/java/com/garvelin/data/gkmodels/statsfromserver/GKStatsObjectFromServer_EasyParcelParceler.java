/*
 * Parcels the four identity fields guid, dayCount, type and identifier in one order and reads them
 * back in that order; the subclass parcelers begin with the same sequence.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parceler;

public class GKStatsObjectFromServer_EasyParcelParceler implements Parceler<GKStatsObjectFromServer> {
    @Override
    public void readFromParcel(GKStatsObjectFromServer object, Parcel parcel) {
        object.guid = parcel.readString();
        object.dayCount = parcel.readInt();
        object.type = parcel.readString();
        object.identifier = parcel.readInt();
    }

    @Override
    public void writeToParcel(GKStatsObjectFromServer object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeInt(object.dayCount);
        parcel.writeString(object.type);
        parcel.writeInt(object.identifier);
    }

    @Override
    public Parcelable.Creator<GKStatsObjectFromServer> getCreator() {
        // GKStatsObjectFromServer is abstract, so there is no instance to create here and no
        // creator is returned.
        return null;
    }
}
