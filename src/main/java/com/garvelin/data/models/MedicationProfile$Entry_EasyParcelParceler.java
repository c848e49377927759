/*
 * Copies a MedicationProfile.Entry to and from a Parcel for EasyParcel as four nullable strings:
 * name, medicationGuid, monthRange and timestamp. The creator builds an empty entry and fills it
 * through Parcelables.readFromParcel, and newArray serves the array requests of
 * Parcelable.Creator.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel.
 */
public class MedicationProfile$Entry_EasyParcelParceler implements Parceler<MedicationProfile.Entry> {

    private static final EntryCreator CREATOR = new EntryCreator();

    @Override
    public void readFromParcel(MedicationProfile.Entry target, Parcel in) {
        // A parcel carries no field names, so each field must sit at the same position in both
        // methods. If writeToParcel gained a field after medicationGuid but this method did not,
        // monthRange would receive that field and timestamp would receive monthRange.
        target.name = in.readString();
        target.medicationGuid = in.readString();
        target.monthRange = in.readString();
        target.timestamp = in.readString();
    }

    @Override
    public void writeToParcel(MedicationProfile.Entry source, Parcel out, int flags) {
        out.writeString(source.name);
        out.writeString(source.medicationGuid);
        out.writeString(source.monthRange);
        out.writeString(source.timestamp);
    }

    @Override
    public Parcelable.Creator<MedicationProfile.Entry> getCreator() {
        return CREATOR;
    }

    private static class EntryCreator implements Parcelable.Creator<MedicationProfile.Entry> {
        @Override
        public MedicationProfile.Entry createFromParcel(Parcel in) {
            // Starts from the no-argument constructor with all four fields null, then reads them
            // from the parcel.
            MedicationProfile.Entry obj = new MedicationProfile.Entry();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public MedicationProfile.Entry[] newArray(int size) {
            return new MedicationProfile.Entry[size];
        }
    }
}
