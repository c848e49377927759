/*
 * Writes GKPreferences to an Android Parcel and reads it back, and GKPreferencesCreator builds new
 * instances. The eight int fields go out in a fixed order, followed by primeDetection as a
 * Serializable. readFromParcel must consume them in exactly that order, because a Parcel holds
 * only values in sequence with no field names, and any mismatch shifts every later field.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPreferences_EasyParcelParceler implements Parceler<GKPreferences> {

    /**
     * Single shared creator that getCreator returns.
     */
    private static final GKPreferencesCreator CREATOR = new GKPreferencesCreator();

    @Override
    public void readFromParcel(GKPreferences target, Parcel in) {
        target.breakfastBegin = in.readInt();
        target.dinnerBegin = in.readInt();
        target.lunchBegin = in.readInt();
        target.midnightSnackBegin = in.readInt();
        target.beforeMealNormalGlucoseMax = in.readInt();
        target.afterMealNormalGlucoseMax = in.readInt();
        target.normalGlucoseMin = in.readInt();
        target.meterUnits = in.readInt();
        // readSerializable gives back null if null was written, so primeDetection may be null
        // after unparceling.
        target.primeDetection = (GKPreferences.PrimeDetection) in.readSerializable();
    }

    @Override
    public void writeToParcel(GKPreferences target, Parcel out, int flags) {
        out.writeInt(target.breakfastBegin);
        out.writeInt(target.dinnerBegin);
        out.writeInt(target.lunchBegin);
        out.writeInt(target.midnightSnackBegin);
        out.writeInt(target.beforeMealNormalGlucoseMax);
        out.writeInt(target.afterMealNormalGlucoseMax);
        out.writeInt(target.normalGlucoseMin);
        out.writeInt(target.meterUnits);
        out.writeSerializable(target.primeDetection);
    }

    @Override
    public Parcelable.Creator<GKPreferences> getCreator() {
        return CREATOR;
    }

    private static class GKPreferencesCreator implements Parcelable.Creator<GKPreferences> {

        @Override
        public GKPreferences createFromParcel(Parcel in) {
            // Starts from a default-filled object, which Parcelables.readFromParcel then fills
            // from the parcel.
            GKPreferences preferences = new GKPreferences();
            Parcelables.readFromParcel(preferences, in);
            return preferences;
        }

        @Override
        public GKPreferences[] newArray(int size) {
            return new GKPreferences[size];
        }
    }
}
