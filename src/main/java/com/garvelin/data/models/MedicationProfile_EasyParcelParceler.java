/*
 * Writes a MedicationProfile to a Parcel as five typed arrays in a fixed order, then reads them
 * back in that same order. readFromParcel must mirror writeToParcel exactly, so a new field has to
 * go at the same position in both methods. The creator builds an empty profile and lets
 * Parcelables.readFromParcel fill it.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel; each list travels as a typed array.
 */
public class MedicationProfile_EasyParcelParceler implements Parceler<MedicationProfile> {

    private static final MedicationProfileCreator CREATOR = new MedicationProfileCreator();

    @Override
    public void readFromParcel(MedicationProfile target, Parcel in) {
        // createTypedArray rebuilds each element with its class's CREATOR. An array written as
        // null comes back null, not empty, so a parcel round trip does not munge the profile.
        target.diabetes = in.createTypedArray(MedicationProfile.Entry.CREATOR);
        target.insulin = in.createTypedArray(MedicationProfile.Entry.CREATOR);
        target.nonInsulinInjectable = in.createTypedArray(MedicationProfile.Entry.CREATOR);
        target.pill = in.createTypedArray(MedicationProfile.Entry.CREATOR);
        target.therapy = in.createTypedArray(MedicationProfile.Therapy.CREATOR);
    }

    @Override
    public void writeToParcel(MedicationProfile source, Parcel out, int flags) {
        // writeTypedArray accepts a null array and null elements, so a profile that has not been
        // munged can still be parcelled.
        out.writeTypedArray(source.diabetes, flags);
        out.writeTypedArray(source.insulin, flags);
        out.writeTypedArray(source.nonInsulinInjectable, flags);
        out.writeTypedArray(source.pill, flags);
        out.writeTypedArray(source.therapy, flags);
    }

    @Override
    public Parcelable.Creator<MedicationProfile> getCreator() {
        return CREATOR;
    }

    private static class MedicationProfileCreator implements Parcelable.Creator<MedicationProfile> {
        @Override
        public MedicationProfile createFromParcel(Parcel in) {
            MedicationProfile obj = new MedicationProfile();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public MedicationProfile[] newArray(int size) {
            return new MedicationProfile[size];
        }
    }
}
