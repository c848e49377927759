/*
 * Writes a GKPumpSettings into an Android Parcel, reads it back, and supplies the creator that
 * makes a new instance and fills it from the parcel. The read order mirrors the write order
 * exactly. The nullable Date and Integer values are each preceded by a presence byte, so a read
 * knows whether data follows.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Arrays;
import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPumpSettings_EasyParcelParceler implements Parceler<GKPumpSettings> {
    private static final GKPumpSettingsCreator CREATOR = new GKPumpSettingsCreator();

    @Override
    public void readFromParcel(GKPumpSettings o, Parcel p) {
        o.guid = p.readString();
        o.updatedAt = p.readLong();
        o.softDeleted = p.readByte() == 1;
        o.updatedByClient = p.readByte() == 1;
        o.syncTimestamp = p.readString();
        o.logger = (Logging) p.readSerializable();
        o.pumpTimestamp = p.readByte() == 1 ? new Date(p.readLong()) : null;
        o.pumpGuid = p.readString();
        o.activeInsulinTime = p.readInt();
        // A presence byte of 1 means an int follows. A byte of 0 leaves quickBolusAmount null,
        // which stays distinct from an amount of 0.
        o.quickBolusAmount = p.readByte() == 1 ? p.readInt() : null;
        // createTypedArray returns null when a null array was written, and otherwise an array with
        // one element per written entry. copyOf then makes a new array of the same length, typed
        // as GKBasalSettings[].
        GKBasalSettings[] basalSettings = p.createTypedArray(Parcelables.getCreator(GKBasalSettings.class));
        o.basalSettings = basalSettings != null ? Arrays.copyOf(basalSettings, basalSettings.length,
                GKBasalSettings[].class) : null;
        o.bolusSettings = p.readParcelable(GKBolusSettings.class.getClassLoader());
    }

    @Override
    public void writeToParcel(GKPumpSettings o, Parcel p, int i) {
        p.writeString(o.guid);
        p.writeLong(o.updatedAt);
        p.writeByte((byte) (o.softDeleted ? 1 : 0));
        p.writeByte((byte) (o.updatedByClient ? 1 : 0));
        p.writeString(o.syncTimestamp);
        p.writeSerializable(o.logger);
        p.writeByte((byte) (o.pumpTimestamp != null ? 1 : 0));
        if (o.pumpTimestamp != null) {
            p.writeLong(o.pumpTimestamp.getTime());
        }
        p.writeString(o.pumpGuid);
        p.writeInt(o.activeInsulinTime);
        p.writeByte((byte) (o.quickBolusAmount != null ? 1 : 0));
        if (o.quickBolusAmount != null) {
            p.writeInt(o.quickBolusAmount);
        }
        p.writeTypedArray(o.basalSettings, i);
        // writeParcelable records the object's class name, which readParcelable resolves with the
        // given class loader. A null object is written as a marker and read back as null.
        p.writeParcelable(o.bolusSettings, i);
    }

    @Override
    public Parcelable.Creator<GKPumpSettings> getCreator() {
        return CREATOR;
    }

    private static class GKPumpSettingsCreator implements Parcelable.Creator<GKPumpSettings> {
        public GKPumpSettings createFromParcel(Parcel p) {
            GKPumpSettings o = new GKPumpSettings();
            Parcelables.readFromParcel(o, p);
            return o;
        }

        public GKPumpSettings[] newArray(int size) {
            return new GKPumpSettings[size];
        }
    }
}
