/*
 * Parcelable container pairing patient details with order details, built on the EasyParcel
 * library: each of the three classes gets its CREATOR from Parcelables.getCreator, and the
 * matching parceler classes define their parcel layouts.
 */
package com.garvelin.data.models;

import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKAddress;

import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
public class GenericEnrollmentData extends EasyParcelable {

    public static final String GENERIC_ENROLLMENT_BUNDLE = "genericEnrollmentData";

    public static final Parcelable.Creator<GenericEnrollmentData> CREATOR = Parcelables.getCreator(GenericEnrollmentData.class);

    /**
     * Either nested object may be null; the parceler writes and reads each one through
     * writeParcelable and readParcelable.
     */
    public PatientData patientData;

    public ShopifyOrderDetails shopifyOrderDetails;

    @EasyParcel
    public static class PatientData extends EasyParcelable {

        public static final Parcelable.Creator<PatientData> CREATOR = Parcelables.getCreator(PatientData.class);

        public String firstName;

        public String lastName;

        public String mobilePhone;

        public GKAddress address;

    }

    @EasyParcel
    public static class ShopifyOrderDetails extends EasyParcelable {

        public static final Parcelable.Creator<ShopifyOrderDetails> CREATOR = Parcelables.getCreator(ShopifyOrderDetails.class);

        public String osType;
    }
}
