/*
 * Reading-timestamp pair that adds a dose and a treatment record, named with an MDG_ prefix for
 * Gson; its parcel layout is the superclass's fields followed by the dose and then the treatment.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MDGReadingTimestampPair extends ReadingTimestampPair {
    private static final long serialVersionUID = 2277948019663030901L;

    /**
     * Typed as the base class's creator, yet it always builds this subclass; newArray returns
     * base-typed arrays.
     */
    public static final Parcelable.Creator<ReadingTimestampPair> CREATOR = new Parcelable.Creator<ReadingTimestampPair>() {
        @Override
        public ReadingTimestampPair createFromParcel(Parcel parcel) {
            return new MDGReadingTimestampPair(parcel);
        }

        @Override
        public ReadingTimestampPair[] newArray(int size) {
            return new ReadingTimestampPair[size];
        }
    };

    @SerializedName("MDG_dose")
    private final int dose;
    @SerializedName("MDG_treatment")
    private final MDGTreatmentsModel treatment;

    public MDGReadingTimestampPair(Parcel parcel) {
        super(parcel);
        // Must read in the order writeToParcel writes, after the superclass has consumed its own
        // fields.
        dose = parcel.readInt();
        // Counterpart of writeParcelable in writeToParcel
        treatment = parcel.readParcelable(MDGTreatmentsModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(dose);
        dest.writeParcelable(treatment, 0);
    }
}
