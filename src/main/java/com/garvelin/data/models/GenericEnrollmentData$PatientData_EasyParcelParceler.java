/*
 * Parcels a PatientData by writing its first name, last name, mobile phone and address in that
 * order and reading them back in the same order; the shared creator builds an empty PatientData
 * and passes it to Parcelables.readFromParcel to fill.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKAddress;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GenericEnrollmentData$PatientData_EasyParcelParceler implements Parceler<GenericEnrollmentData.PatientData> {
    private static final PatientDataCreator CREATOR = new PatientDataCreator();

    @Override
    public void readFromParcel(GenericEnrollmentData.PatientData target, Parcel source) {
        target.firstName = source.readString();
        target.lastName = source.readString();
        target.mobilePhone = source.readString();
        // Uses the GKAddress class loader to rebuild the nested address; a null address written by
        // writeParcelable reads back as null.
        target.address = source.readParcelable(GKAddress.class.getClassLoader());
    }

    @Override
    public void writeToParcel(GenericEnrollmentData.PatientData target, Parcel dest, int flags) {
        // Write order must match readFromParcel exactly, since a parcel identifies values only by
        // position.
        dest.writeString(target.firstName);
        dest.writeString(target.lastName);
        dest.writeString(target.mobilePhone);
        dest.writeParcelable(target.address, flags);
    }

    @Override
    public Parcelable.Creator<GenericEnrollmentData.PatientData> getCreator() {
        return CREATOR;
    }

    private static class PatientDataCreator implements Parcelable.Creator<GenericEnrollmentData.PatientData> {
        @Override
        public GenericEnrollmentData.PatientData createFromParcel(Parcel source) {
            GenericEnrollmentData.PatientData target = new GenericEnrollmentData.PatientData();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GenericEnrollmentData.PatientData[] newArray(int size) {
            return new GenericEnrollmentData.PatientData[size];
        }
    }

}
