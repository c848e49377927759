/*
 * Converts a GKUser to and from an Android Parcel field by field through the easyparcel Parceler
 * interface. writeToParcel and readFromParcel must visit the fields in the same order with the
 * same encodings, because a Parcel carries no field names; a field added to one method and not the
 * other shifts every later read. The nested creator builds an empty GKUser and fills it through
 * Parcelables.readFromParcel, and getCreator hands that creator out. Nullable values travel as a
 * presence byte, followed by the value only when it is present.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKUser_EasyParcelParceler implements Parceler<GKUser> {

    /**
     * A single shared creator is enough because GKUserCreator keeps no fields.
     */
    private static final GKUserCreator CREATOR = new GKUserCreator();

    @Override
    public void readFromParcel(GKUser object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        // Only a byte of exactly 1 reads as true; every other byte value yields false.
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        // Serializable fields such as this one and the enums below go through Java serialization
        // inside the parcel, so each cast must match the type written at the same position.
        object.logger = (Logging) in.readSerializable();
        object.firstName = in.readString();
        object.lastName = in.readString();
        object.email = in.readString();
        object.garvelinCode = in.readString();
        object.accountCreationTime = in.readLong();
        object.accountType = in.readInt();
        object.diabetesType = (GKUser.DiabetesType) in.readSerializable();
        object.mrn = in.readString();
        object.phoneNumber = in.readString();
        object.gender = (GKUser.Gender) in.readSerializable();
        // Dates use a presence byte then epoch milliseconds: a date at 1000 ms arrives as byte 1
        // then long 1000, while null arrives as a lone byte 0 with no long to read.
        if (in.readByte() == 1) {
            object.dateOfBirthGMT = new Date(in.readLong());
        } else {
            object.dateOfBirthGMT = null;
        }
        // Nullable Booleans take one or two bytes: null is 0; false is 1,0; true is 1,1. The inner
        // byte is read only when the first one is 1, matching writeToParcel.
        if (in.readByte() == 1) {
            object.hypoAware = in.readByte() == 1;
        } else {
            object.hypoAware = null;
        }
        object.utcOffset = in.readString();
        if (in.readByte() == 1) {
            object.carelinkLinked = in.readByte() == 1;
        } else {
            object.carelinkLinked = null;
        }
        object.carelinkUsername = in.readString();
        if (in.readByte() == 1) {
            object.receiveSms = in.readByte() == 1;
        } else {
            object.receiveSms = null;
        }
        // Nested parcelables are read with their own class's loader so the framework can resolve
        // the class named in the parcel.
        object.preferences = in.readParcelable(GKPreferences.class.getClassLoader());
        object.address = in.readParcelable(GKAddress.class.getClassLoader());
        object.timeZone = in.readString();
        // A length of -1 stands for a null array, so any negative count restores null, while 0
        // restores an empty array.
        int validicSyncedAppsLength = in.readInt();
        if (validicSyncedAppsLength >= 0) {
            object.validicSyncedApps = new String[validicSyncedAppsLength];
            // readStringArray fills the array it is given, so the array must already have the
            // recorded length.
            in.readStringArray(object.validicSyncedApps);
        } else {
            object.validicSyncedApps = null;
        }
        if (in.readByte() == 1) {
            object.dexcomConnected = in.readByte() == 1;
        } else {
            object.dexcomConnected = null;
        }
        object.countryOfResidence = in.readString();
        object.enrollmentType = (GKUser.EnrollmentType) in.readSerializable();
        if (in.readByte() == 1) {
            object.isMinor = in.readByte() == 1;
        } else {
            object.isMinor = null;
        }
        if (in.readByte() == 1) {
            object.guardianConsented = in.readByte() == 1;
        } else {
            object.guardianConsented = null;
        }
        object.guardianEmail = in.readString();
        if (in.readByte() == 1) {
            object.allowPrimeDetection = in.readByte() == 1;
        } else {
            object.allowPrimeDetection = null;
        }
        if (in.readByte() == 1) {
            object.insuletOp5Connected = in.readByte() == 1;
        } else {
            object.insuletOp5Connected = null;
        }
        object.height = in.readInt();
        object.heightUnits = (GKUser.HeightUnits) in.readSerializable();
        object.weight = in.readInt();
        object.weightUnits = (GKUser.WeightUnits) in.readSerializable();
        object.country = in.readString();
        if (in.readByte() == 1) {
            object.expirationDate = new Date(in.readLong());
        } else {
            object.expirationDate = null;
        }
        object.lastSyncTimestamps = in.readParcelable(GKUser.LastSyncTimestamps.class.getClassLoader());
        if (in.readByte() == 1) {
            object.carelinkUploadTimestamp = new Date(in.readLong());
        } else {
            object.carelinkUploadTimestamp = null;
        }
        object.dateOfBirthFormatGMT = (SimpleDateFormat) in.readSerializable();
    }

    @Override
    public void writeToParcel(GKUser object, Parcel dest, int flags) {
        // Writes in the fixed order readFromParcel expects; flags are passed on only to the nested
        // parcelables.
        dest.writeString(object.guid);
        dest.writeLong(object.updatedAt);
        dest.writeByte((byte) (object.softDeleted ? 1 : 0));
        dest.writeByte((byte) (object.updatedByClient ? 1 : 0));
        dest.writeString(object.syncTimestamp);
        dest.writeSerializable(object.logger);
        dest.writeString(object.firstName);
        dest.writeString(object.lastName);
        dest.writeString(object.email);
        dest.writeString(object.garvelinCode);
        dest.writeLong(object.accountCreationTime);
        dest.writeInt(object.accountType);
        dest.writeSerializable(object.diabetesType);
        dest.writeString(object.mrn);
        dest.writeString(object.phoneNumber);
        dest.writeSerializable(object.gender);
        // A presence byte precedes the milliseconds so readFromParcel knows whether a long
        // follows.
        dest.writeByte((byte) (object.dateOfBirthGMT != null ? 1 : 0));
        if (object.dateOfBirthGMT != null) {
            dest.writeLong(object.dateOfBirthGMT.getTime());
        }
        // A boxed Boolean cannot be written as one byte because null needs a third state; unboxing
        // in the inner write runs only after the null check.
        dest.writeByte((byte) (object.hypoAware != null ? 1 : 0));
        if (object.hypoAware != null) {
            dest.writeByte((byte) (object.hypoAware ? 1 : 0));
        }
        dest.writeString(object.utcOffset);
        dest.writeByte((byte) (object.carelinkLinked != null ? 1 : 0));
        if (object.carelinkLinked != null) {
            dest.writeByte((byte) (object.carelinkLinked ? 1 : 0));
        }
        dest.writeString(object.carelinkUsername);
        dest.writeByte((byte) (object.receiveSms != null ? 1 : 0));
        if (object.receiveSms != null) {
            dest.writeByte((byte) (object.receiveSms ? 1 : 0));
        }
        dest.writeParcelable(object.preferences, flags);
        dest.writeParcelable(object.address, flags);
        dest.writeString(object.timeZone);
        // The length goes first, -1 for null, so readFromParcel can size the array before filling
        // it; for two entries this writes 2 and then the array.
        dest.writeInt(object.validicSyncedApps != null ? object.validicSyncedApps.length : -1);
        if (object.validicSyncedApps != null) {
            dest.writeStringArray(object.validicSyncedApps);
        }
        dest.writeByte((byte) (object.dexcomConnected != null ? 1 : 0));
        if (object.dexcomConnected != null) {
            dest.writeByte((byte) (object.dexcomConnected ? 1 : 0));
        }
        dest.writeString(object.countryOfResidence);
        dest.writeSerializable(object.enrollmentType);
        dest.writeByte((byte) (object.isMinor != null ? 1 : 0));
        if (object.isMinor != null) {
            dest.writeByte((byte) (object.isMinor ? 1 : 0));
        }
        dest.writeByte((byte) (object.guardianConsented != null ? 1 : 0));
        if (object.guardianConsented != null) {
            dest.writeByte((byte) (object.guardianConsented ? 1 : 0));
        }
        dest.writeString(object.guardianEmail);
        dest.writeByte((byte) (object.allowPrimeDetection != null ? 1 : 0));
        if (object.allowPrimeDetection != null) {
            dest.writeByte((byte) (object.allowPrimeDetection ? 1 : 0));
        }
        dest.writeByte((byte) (object.insuletOp5Connected != null ? 1 : 0));
        if (object.insuletOp5Connected != null) {
            dest.writeByte((byte) (object.insuletOp5Connected ? 1 : 0));
        }
        // Height and weight are written as plain ints, each followed by its unit enum, and are
        // read back in that same pairing.
        dest.writeInt(object.height);
        dest.writeSerializable(object.heightUnits);
        dest.writeInt(object.weight);
        dest.writeSerializable(object.weightUnits);
        dest.writeString(object.country);
        dest.writeByte((byte) (object.expirationDate != null ? 1 : 0));
        if (object.expirationDate != null) {
            dest.writeLong(object.expirationDate.getTime());
        }
        dest.writeParcelable(object.lastSyncTimestamps, flags);
        dest.writeByte((byte) (object.carelinkUploadTimestamp != null ? 1 : 0));
        if (object.carelinkUploadTimestamp != null) {
            dest.writeLong(object.carelinkUploadTimestamp.getTime());
        }
        dest.writeSerializable(object.dateOfBirthFormatGMT);
    }

    @Override
    public Parcelable.Creator<GKUser> getCreator() {
        // Returns the shared creator used to rebuild GKUser instances and arrays from a parcel.
        return CREATOR;
    }

    /**
     * Builds each instance with the no-argument constructor and relies on
     * Parcelables.readFromParcel to populate its fields.
     */
    private static class GKUserCreator implements Parcelable.Creator<GKUser> {

        @Override
        public GKUser createFromParcel(Parcel source) {
            GKUser object = new GKUser();
            Parcelables.readFromParcel(object, source);
            return object;
        }

        @Override
        public GKUser[] newArray(int size) {
            return new GKUser[size];
        }
    }
}
