/*
 * Moves a MedicationProfile.Therapy through an Android Parcel as two positional values: its type,
 * then its timestamp. The parcel carries no field names, so readFromParcel must read in exactly
 * the order writeToParcel writes. The nested creator builds an empty Therapy with the no-argument
 * constructor and hands it, with the parcel, to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel; the type travels as Serializable.
 */
public class MedicationProfile$Therapy_EasyParcelParceler implements Parceler<MedicationProfile.Therapy> {

    private static final TherapyCreator CREATOR = new TherapyCreator();

    @Override
    public void readFromParcel(MedicationProfile.Therapy target, Parcel in) {
        // Enums are Serializable, so the type crosses as its constant name. A type written as null
        // reads back as null.
        target.type = (MedicationProfile.Therapy.Type) in.readSerializable();
        target.timestamp = in.readString();
    }

    @Override
    public void writeToParcel(MedicationProfile.Therapy source, Parcel out, int flags) {
        out.writeSerializable(source.type);
        out.writeString(source.timestamp);
    }

    @Override
    public Parcelable.Creator<MedicationProfile.Therapy> getCreator() {
        return CREATOR;
    }

    private static class TherapyCreator implements Parcelable.Creator<MedicationProfile.Therapy> {
        @Override
        public MedicationProfile.Therapy createFromParcel(Parcel in) {
            MedicationProfile.Therapy obj = new MedicationProfile.Therapy();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public MedicationProfile.Therapy[] newArray(int size) {
            return new MedicationProfile.Therapy[size];
        }
    }
}
