/*
 * Parcels a ShopifyOrderDetails as its single osType string; the shared creator makes an empty
 * instance and hands it to Parcelables.readFromParcel, which fills it from the parcel.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GenericEnrollmentData$ShopifyOrderDetails_EasyParcelParceler implements Parceler<GenericEnrollmentData.ShopifyOrderDetails> {
    /**
     * One stateless creator instance is shared by every call to getCreator.
     */
    private static final ShopifyOrderDetailsCreator CREATOR = new ShopifyOrderDetailsCreator();

    @Override
    public void readFromParcel(GenericEnrollmentData.ShopifyOrderDetails target, Parcel source) {
        target.osType = source.readString();
    }

    @Override
    public void writeToParcel(GenericEnrollmentData.ShopifyOrderDetails target, Parcel dest, int flags) {
        // A null osType is written and read back as null by Parcel's string methods.
        dest.writeString(target.osType);
    }

    @Override
    public Parcelable.Creator<GenericEnrollmentData.ShopifyOrderDetails> getCreator() {
        return CREATOR;
    }

    private static class ShopifyOrderDetailsCreator implements Parcelable.Creator<GenericEnrollmentData.ShopifyOrderDetails> {
        @Override
        public GenericEnrollmentData.ShopifyOrderDetails createFromParcel(Parcel source) {
            GenericEnrollmentData.ShopifyOrderDetails target = new GenericEnrollmentData.ShopifyOrderDetails();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GenericEnrollmentData.ShopifyOrderDetails[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator expects.
            return new GenericEnrollmentData.ShopifyOrderDetails[size];
        }
    }

}
