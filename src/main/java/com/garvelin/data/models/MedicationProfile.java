/*
 * Holds the onboarding medication answers as five arrays that Gson maps to and from JSON and that
 * EasyParcel moves through Android parcels. There are four Entry lists, one per answer category,
 * plus a list of Therapy choices. Each Entry or Therapy can stamp itself with the current time.
 * Calling handleDeepMunging before the profile is serialised turns every null list into an empty
 * one.
 */
package com.garvelin.data.models;

import android.os.Parcelable;

import com.garvelin.util.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * The user's diabetes and medication history collected during onboarding and posted to
 * medication_profiles; the user JSON carries it too.
 */
@EasyParcel
public class MedicationProfile extends EasyParcelable {

    /**
     * Android looks for a static CREATOR field on every Parcelable class. Here it is obtained from
     * Parcelables for this class instead of being written by hand.
     */
    public static final Parcelable.Creator<MedicationProfile> CREATOR = Parcelables.getCreator(MedicationProfile.class);

    @SerializedName("diabetes")
    public Entry[] diabetes;
    @SerializedName("insulin")
    public Entry[] insulin;
    @SerializedName("nonInsulinInjectable")
    public Entry[] nonInsulinInjectable;
    @SerializedName("pill")
    public Entry[] pill;
    @SerializedName("therapy")
    public Therapy[] therapy;

    /**
     * Readies the profile for the server: every list is sent, empty where nothing was chosen.
     */
    public void handleDeepMunging() {
        // By default Gson drops null fields. Without these lines, a list the user never filled
        // would be missing from the JSON instead of being sent as [].
        if (diabetes == null) diabetes = new Entry[0];
        if (insulin == null) insulin = new Entry[0];
        if (nonInsulinInjectable == null) nonInsulinInjectable = new Entry[0];
        if (pill == null) pill = new Entry[0];
        if (therapy == null) therapy = new Therapy[0];
    }

    /**
     * One answer: a diabetes type (name) or a medication (medicationGuid), and how long ago it
     * started (monthRange).
     */
    @EasyParcel
    public static class Entry extends EasyParcelable {

        public static final Parcelable.Creator<Entry> CREATOR = Parcelables.getCreator(Entry.class);

        @SerializedName("name")
        public String name;
        @SerializedName("medicationGuid")
        public String medicationGuid;
        @SerializedName("monthRange")
        public String monthRange;
        @SerializedName("timestamp")
        public String timestamp;

        /**
         * Overwrites any earlier timestamp with the current moment, formatted by DateUtil. Therapy
         * stamps itself in the same way.
         */
        public void setTimestampToNow() {
            timestamp = DateUtil.formatDateAsISO8601GmtString(new Date());
        }
    }

    @EasyParcel
    public static class Therapy extends EasyParcelable {

        public static final Parcelable.Creator<Therapy> CREATOR = Parcelables.getCreator(Therapy.class);

        public enum Type {
            /**
             * The SerializedName values are the strings Gson reads and writes; for example,
             * NON_INSULIN_INJECTABLES travels as non_insulin_injectables. Gson reads a string that
             * matches no constant as a null type.
             */
            @SerializedName("insulins") INSULINS,
            @SerializedName("pills") PILLS,
            @SerializedName("non_insulin_injectables") NON_INSULIN_INJECTABLES
        }

        @SerializedName("type")
        public Type type;
        @SerializedName("timestamp")
        public String timestamp;

        /**
         * The parcel creator and Gson both build instances through this constructor. Every field
         * stays null until it is filled.
         */
        public Therapy() {
        }

        public Therapy(Type type) {
            this.type = type;
        }

        public void setTimestampToNow() {
            timestamp = DateUtil.formatDateAsISO8601GmtString(new Date());
        }
    }
}
