/*
 * Moves a GKConsent through an Android Parcel by writing the inherited fields and then the
 * agreement fields in a fixed order. readFromParcel reads them back in the same order. Booleans
 * travel as one byte each, 1 for true and 0 for false.
 */
package com.garvelin.data.gkmodels.consents;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKConsent_EasyParcelParceler implements Parceler<GKConsent> {
    @Override public void writeToParcel(GKConsent input, Parcel parcel, int flags) {
        parcel.writeString(input.guid);
        parcel.writeLong(input.updatedAt);
        parcel.writeByte((byte) (input.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (input.updatedByClient ? 1 : 0));
        parcel.writeString(input.syncTimestamp);
        parcel.writeSerializable(input.logger);
        parcel.writeString(input.agreementType);
        // The choice goes through Java serialization and is cast back to GKConsent.Choice on
        // reading, while the timestamp stays a plain string.
        parcel.writeSerializable(input.choice);
        parcel.writeString(input.timestamp);
    }

    @Override public void readFromParcel(GKConsent output, Parcel parcel) {
        output.guid = parcel.readString();
        output.updatedAt = parcel.readLong();
        output.softDeleted = parcel.readByte() == 1;
        output.updatedByClient = parcel.readByte() == 1;
        output.syncTimestamp = parcel.readString();
        output.logger = (Logging) parcel.readSerializable();
        output.agreementType = parcel.readString();
        output.choice = (GKConsent.Choice) parcel.readSerializable();
        output.timestamp = parcel.readString();
    }

    @Override public Parcelable.Creator<GKConsent> getCreator() {
        return CREATOR;
    }

    private static final GKConsentCreator CREATOR = new GKConsentCreator();

    private static class GKConsentCreator implements Parcelable.Creator<GKConsent> {
        @Override public GKConsent createFromParcel(Parcel source) {
            // The object starts from the no-argument constructor, then Parcelables.readFromParcel
            // fills its fields from the parcel.
            GKConsent result = new GKConsent();
            Parcelables.readFromParcel(result, source);
            return result;
        }

        @Override public GKConsent[] newArray(int size) {
            return new GKConsent[size];
        }
    }
}
