/*
 * Parcels a GenericEnrollmentData as two nested parcelables, patient data first and order details
 * second, and rebuilds it in the same order; the creator makes an empty instance and hands it to
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GenericEnrollmentData_EasyParcelParceler implements Parceler<GenericEnrollmentData> {
    private static final GenericEnrollmentDataCreator CREATOR = new GenericEnrollmentDataCreator();

    @Override
    public void readFromParcel(GenericEnrollmentData target, Parcel source) {
        // Each read uses the nested class's own class loader so readParcelable can find that class
        // and its CREATOR from the name writeParcelable stored.
        target.patientData = source.readParcelable(GenericEnrollmentData.PatientData.class.getClassLoader());
        target.shopifyOrderDetails = source.readParcelable(GenericEnrollmentData.ShopifyOrderDetails.class.getClassLoader());
    }

    @Override
    public void writeToParcel(GenericEnrollmentData target, Parcel dest, int flags) {
        dest.writeParcelable(target.patientData, flags);
        // The incoming flags are passed through to both nested writes.
        dest.writeParcelable(target.shopifyOrderDetails, flags);
    }

    @Override
    public Parcelable.Creator<GenericEnrollmentData> getCreator() {
        return CREATOR;
    }

    private static class GenericEnrollmentDataCreator implements Parcelable.Creator<GenericEnrollmentData> {
        @Override
        public GenericEnrollmentData createFromParcel(Parcel source) {
            GenericEnrollmentData target = new GenericEnrollmentData();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GenericEnrollmentData[] newArray(int size) {
            return new GenericEnrollmentData[size];
        }
    }

}
