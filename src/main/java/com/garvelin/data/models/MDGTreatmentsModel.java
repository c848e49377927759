/*
 * Treatment details for a reading, made of a nullable treatments number and six comment strings,
 * which can travel through Java serialization, Gson and Android parcels. The only constructor is
 * private and reads a parcel, so in this code new instances come from CREATOR or from
 * deserialization.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MDGTreatmentsModel implements Serializable, Parcelable {

    private static final long serialVersionUID = 263612157759870485L;
    public static final Parcelable.Creator<MDGTreatmentsModel> CREATOR = new Parcelable.Creator<MDGTreatmentsModel>() {
        @Override
        public MDGTreatmentsModel createFromParcel(Parcel parcel) {
            return new MDGTreatmentsModel(parcel);
        }

        @Override
        public MDGTreatmentsModel[] newArray(int size) {
            return new MDGTreatmentsModel[size];
        }
    };

    @SerializedName("treatments")
    private final Long treatments;
    @SerializedName("treatmentsComment")
    private final String treatmentsComment;
    @SerializedName("requiredAssistanceComment")
    private final String requiredAssistanceComment;
    @SerializedName("juiceComment")
    private final String juiceComment;
    @SerializedName("foodComment")
    private final String foodComment;
    @SerializedName("glucoseTabletComment")
    private final String glucoseTabletComment;
    @SerializedName("glucoseGelComment")
    private final String glucoseGelComment;

    private MDGTreatmentsModel(Parcel source) {
        // The cast relies on the value written being a Long or null, which writeToParcel ensures.
        treatments = (Long) source.readSerializable();
        treatmentsComment = source.readString();
        requiredAssistanceComment = source.readString();
        juiceComment = source.readString();
        foodComment = source.readString();
        glucoseTabletComment = source.readString();
        glucoseGelComment = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parameter named source is the destination parcel; the seven fields go out in the same
     * order the constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel source, int flags) {
        source.writeSerializable(treatments);
        source.writeString(treatmentsComment);
        source.writeString(requiredAssistanceComment);
        source.writeString(juiceComment);
        source.writeString(foodComment);
        source.writeString(glucoseTabletComment);
        source.writeString(glucoseGelComment);
    }
}
