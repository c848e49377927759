/*
 * Moves a GKConsentGuardianData through an Android Parcel, writing the inherited fields and then
 * the consent guid and the guardian name and email fields in a fixed order. readFromParcel
 * consumes them in exactly that order, so both methods must change together. Booleans are single
 * bytes, 1 for true and 0 for false.
 */
package com.garvelin.data.gkmodels.consents;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKConsentGuardianData_EasyParcelParceler implements Parceler<GKConsentGuardianData> {
    @Override public void writeToParcel(GKConsentGuardianData input, Parcel parcel, int flags) {
        parcel.writeString(input.guid);
        parcel.writeLong(input.updatedAt);
        parcel.writeByte((byte) (input.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (input.updatedByClient ? 1 : 0));
        parcel.writeString(input.syncTimestamp);
        // The logger travels by Java serialization; the strings that follow are written directly.
        parcel.writeSerializable(input.logger);
        parcel.writeString(input.consentGuid);
        parcel.writeString(input.firstName);
        parcel.writeString(input.lastName);
        parcel.writeString(input.email);
    }

    /**
     * Any softDeleted or updatedByClient byte other than 1 reads back as false.
     */
    @Override public void readFromParcel(GKConsentGuardianData output, Parcel parcel) {
        output.guid = parcel.readString();
        output.updatedAt = parcel.readLong();
        output.softDeleted = parcel.readByte() == 1;
        output.updatedByClient = parcel.readByte() == 1;
        output.syncTimestamp = parcel.readString();
        output.logger = (Logging) parcel.readSerializable();
        output.consentGuid = parcel.readString();
        output.firstName = parcel.readString();
        output.lastName = parcel.readString();
        output.email = parcel.readString();
    }

    @Override public Parcelable.Creator<GKConsentGuardianData> getCreator() {
        return CREATOR;
    }

    private static final GKConsentGuardianDataCreator CREATOR = new GKConsentGuardianDataCreator();

    private static class GKConsentGuardianDataCreator implements Parcelable.Creator<GKConsentGuardianData> {
        @Override public GKConsentGuardianData createFromParcel(Parcel source) {
            // The object starts from the no-argument constructor, then Parcelables.readFromParcel
            // fills its fields from the parcel.
            GKConsentGuardianData result = new GKConsentGuardianData();
            Parcelables.readFromParcel(result, source);
            return result;
        }

        @Override public GKConsentGuardianData[] newArray(int size) {
            return new GKConsentGuardianData[size];
        }
    }
}
