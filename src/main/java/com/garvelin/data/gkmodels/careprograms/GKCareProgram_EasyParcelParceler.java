/*
 * Writes a GKCareProgram into an Android Parcel and rebuilds it from one, field by field in a
 * fixed order. A Parcel carries no field names, so writeToParcel and readFromParcel must visit the
 * fields in exactly the same order with the same encodings; adding, removing or moving a field
 * means changing both methods together. Nullable values are preceded by a presence byte, and a
 * private Creator builds empty instances and fills them when unparceling.
 */
package com.garvelin.data.gkmodels.careprograms;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

// @formatter:off

public class GKCareProgram_EasyParcelParceler implements Parceler<GKCareProgram> {

    /**
     * One shared creator, returned by getCreator on every call.
     */
    private static final Parcelable.Creator<GKCareProgram> CREATOR = new GKCareProgramCreator();

    public GKCareProgram_EasyParcelParceler() {
    }

    @Override
    public void readFromParcel(final GKCareProgram instance, final Parcel parcel) {
        instance.guid = parcel.readString();
        instance.updatedAt = parcel.readLong();
        // Booleans travel as one byte; only the value 1 reads back as true, any other byte as
        // false.
        instance.softDeleted = parcel.readByte() == 1;
        instance.updatedByClient = parcel.readByte() == 1;
        instance.syncTimestamp = parcel.readString();
        // logger and status use Java serialization, so their classes must stay Serializable and
        // compatible between write and read.
        instance.logger = (Logging) parcel.readSerializable();
        instance.status = (GKCareProgram.CareProgramStatus) parcel.readSerializable();
        // A presence byte of 1 means a millisecond timestamp follows; 0 means the date was null
        // and no long was written, so none is read.
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.startedAt = new Date(dateTime);
        } else {
            instance.startedAt = null;
        }
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.endedAt = new Date(dateTime);
        } else {
            instance.endedAt = null;
        }
        instance.name = parcel.readString();
        instance.patientUrl = parcel.readString();
        instance.description = parcel.readString();
        instance.nameUiDisplay = parcel.readString();
        // showToPatient is a nullable Boolean taking up to two bytes: null is written as 0 alone,
        // true as 1 then 1, false as 1 then 0.
        if (parcel.readByte() == 1) {
            instance.showToPatient = parcel.readByte() == 1;
        } else {
            instance.showToPatient = null;
        }
    }

    @Override
    public void writeToParcel(final GKCareProgram instance, final Parcel parcel, final int flags) {
        parcel.writeString(instance.guid);
        parcel.writeLong(instance.updatedAt);
        parcel.writeByte((byte) (instance.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (instance.updatedByClient ? 1 : 0));
        parcel.writeString(instance.syncTimestamp);
        parcel.writeSerializable(instance.logger);
        parcel.writeSerializable(instance.status);
        // Example: a startedAt of 1,700,000,000,000 ms writes byte 1 then that long; a null
        // startedAt writes only byte 0.
        parcel.writeByte((byte) (instance.startedAt != null ? 1 : 0));
        if (instance.startedAt != null) {
            parcel.writeLong(instance.startedAt.getTime());
        }
        parcel.writeByte((byte) (instance.endedAt != null ? 1 : 0));
        if (instance.endedAt != null) {
            parcel.writeLong(instance.endedAt.getTime());
        }
        parcel.writeString(instance.name);
        parcel.writeString(instance.patientUrl);
        parcel.writeString(instance.description);
        parcel.writeString(instance.nameUiDisplay);
        parcel.writeByte((byte) (instance.showToPatient != null ? 1 : 0));
        if (instance.showToPatient != null) {
            parcel.writeByte((byte) (instance.showToPatient ? 1 : 0));
        }
    }

    @Override
    public Parcelable.Creator<GKCareProgram> getCreator() {
        return CREATOR;
    }

    private static class GKCareProgramCreator implements Parcelable.Creator<GKCareProgram> {
        @Override
        public GKCareProgram createFromParcel(Parcel parcel) {
            // Starts from a default-constructed instance and passes it to
            // Parcelables.readFromParcel to be filled from the parcel.
            GKCareProgram instance = new GKCareProgram();
            Parcelables.readFromParcel(instance, parcel);
            return instance;
        }

        @Override
        public GKCareProgram[] newArray(int size) {
            return new GKCareProgram[size];
        }
    }
}

// @formatter:on
