/*
 * Copies the three sync-timestamp strings of GKUser.LastSyncTimestamps into and out of an Android
 * Parcel. A Parcel is read back by position, so writeToParcel and readFromParcel must handle
 * meter, pump and cgmDevice in the same order. The shared CREATOR builds an empty instance and
 * fills it through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKUser$LastSyncTimestamps_EasyParcelParceler implements Parceler<GKUser.LastSyncTimestamps> {

    private static final LastSyncTimestampsCreator CREATOR = new LastSyncTimestampsCreator();

    @Override
    public void readFromParcel(GKUser.LastSyncTimestamps lastSyncTimestamps, Parcel in) {
        // Reads in the same order they are written: meter, pump, cgmDevice. Reordering either
        // method on its own would put each string into the wrong field.
        lastSyncTimestamps.meter = in.readString();
        lastSyncTimestamps.pump = in.readString();
        lastSyncTimestamps.cgmDevice = in.readString();
    }

    @Override
    public void writeToParcel(GKUser.LastSyncTimestamps lastSyncTimestamps, Parcel out, int flags) {
        out.writeString(lastSyncTimestamps.meter);
        out.writeString(lastSyncTimestamps.pump);
        out.writeString(lastSyncTimestamps.cgmDevice);
    }

    @Override
    public Parcelable.Creator<GKUser.LastSyncTimestamps> getCreator() {
        return CREATOR;
    }

    private static class LastSyncTimestampsCreator implements Parcelable.Creator<GKUser.LastSyncTimestamps> {
        @Override
        public GKUser.LastSyncTimestamps createFromParcel(Parcel source) {
            GKUser.LastSyncTimestamps lastSyncTimestamps = new GKUser.LastSyncTimestamps();
            Parcelables.readFromParcel(lastSyncTimestamps, source);
            return lastSyncTimestamps;
        }

        @Override
        public GKUser.LastSyncTimestamps[] newArray(int size) {
            return new GKUser.LastSyncTimestamps[size];
        }
    }
}
