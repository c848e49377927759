/*
 * Writes a GKAddress into a Parcel as six strings and reads them back into an existing instance.
 * The shared creator builds a fresh GKAddress and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKAddress_EasyParcelParceler implements Parceler<GKAddress> {

    private static final GKAddressCreator CREATOR = new GKAddressCreator();

    @Override
    public void readFromParcel(GKAddress target, Parcel in) {
        // Reads must follow the exact order writeToParcel uses, since a Parcel carries no field
        // names; swapping the line2 and city reads would put the city into line2.
        target.line1 = in.readString();
        target.line2 = in.readString();
        target.city = in.readString();
        target.state = in.readString();
        target.zipcode = in.readString();
        target.country = in.readString();
    }

    @Override
    public void writeToParcel(GKAddress source, Parcel out, int flags) {
        out.writeString(source.line1);
        out.writeString(source.line2);
        out.writeString(source.city);
        out.writeString(source.state);
        out.writeString(source.zipcode);
        out.writeString(source.country);
    }

    @Override
    public Parcelable.Creator<GKAddress> getCreator() {
        return CREATOR;
    }

    /**
     * Holds no state, so one static instance serves every getCreator call.
     */
    private static class GKAddressCreator implements Parcelable.Creator<GKAddress> {

        @Override
        public GKAddress createFromParcel(Parcel in) {
            GKAddress obj = new GKAddress();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public GKAddress[] newArray(int size) {
            return new GKAddress[size];
        }
    }
}
