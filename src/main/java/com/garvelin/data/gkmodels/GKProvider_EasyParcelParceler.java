/*
 * Writes GKProvider to a Parcel and reads it back in one fixed sequence: five strings, two
 * booleans as bytes, then authCode and mAuthToken. readFromParcel must mirror writeToParcel
 * exactly, because the Parcel holds only values in order and a single mismatch shifts every later
 * field.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKProvider_EasyParcelParceler implements Parceler<GKProvider> {

    private static final GKProviderCreator CREATOR = new GKProviderCreator();

    @Override
    public void readFromParcel(GKProvider target, Parcel in) {
        target.email = in.readString();
        target.password = in.readString();
        target.garvelinCode = in.readString();
        target.siteName = in.readString();
        target.groupName = in.readString();
        // Booleans travel as a byte, 1 for true and 0 for false, and any other byte reads back as
        // false.
        target.hypoEnabled = in.readByte() == 1;
        target.singaporeSite = in.readByte() == 1;
        target.authCode = in.readString();
        target.mAuthToken = in.readString();
    }

    @Override
    public void writeToParcel(GKProvider target, Parcel out, int flags) {
        out.writeString(target.email);
        out.writeString(target.password);
        out.writeString(target.garvelinCode);
        out.writeString(target.siteName);
        out.writeString(target.groupName);
        out.writeByte((byte) (target.hypoEnabled ? 1 : 0));
        out.writeByte((byte) (target.singaporeSite ? 1 : 0));
        out.writeString(target.authCode);
        out.writeString(target.mAuthToken);
    }

    @Override
    public Parcelable.Creator<GKProvider> getCreator() {
        return CREATOR;
    }

    private static class GKProviderCreator implements Parcelable.Creator<GKProvider> {

        @Override
        public GKProvider createFromParcel(Parcel in) {
            // Starts from an empty object, which Parcelables.readFromParcel then fills from the
            // parcel.
            GKProvider provider = new GKProvider();
            Parcelables.readFromParcel(provider, in);
            return provider;
        }

        @Override
        public GKProvider[] newArray(int size) {
            return new GKProvider[size];
        }
    }
}
