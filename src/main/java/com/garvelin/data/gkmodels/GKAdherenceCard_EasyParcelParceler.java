/*
 * Flattens a GKAdherenceCard and its inherited GKObject fields into a Parcel, then restores them
 * in the same sequence. The creator makes a card through the no-argument constructor and fills it
 * through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.util.Logging;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKAdherenceCard_EasyParcelParceler implements Parceler<GKAdherenceCard> {

    private static final GKAdherenceCardCreator CREATOR = new GKAdherenceCardCreator();

    @Override
    public void readFromParcel(GKAdherenceCard target, Parcel in) {
        // Each read mirrors the write at the same position in writeToParcel and uses the same
        // type. A new field must be added at the same point in both methods, or every later value
        // is read from the wrong bytes.
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        target.softDeleted = in.readByte() == 1;
        target.updatedByClient = in.readByte() == 1;
        target.syncTimestamp = in.readString();
        target.logger = (Logging) in.readSerializable();
        target.reminderGuid = in.readString();
        // The enum and the logger go through Java serialization, so their classes must stay
        // Serializable.
        target.type = (GKAdherenceCard.AdherenceCardType) in.readSerializable();
        target.text = in.readString();
        target.medicationType = in.readString();
        target.name = in.readString();
        target.medicationGuid = in.readString();
        // A presence byte comes before quantity because the Float can be null while writeFloat
        // needs a primitive value; 0 means null and no float follows.
        if (in.readByte() == 1) {
            target.quantity = in.readFloat();
        } else {
            target.quantity = null;
        }
        target.originalAlarm = in.readString();
        target.scheduledAlarm = in.readString();
        // Uses the GKMedicationReference class loader so the nested parcelable's class can be
        // found during unparcelling.
        target.medicationReference = in.readParcelable(GKMedicationReference.class.getClassLoader());
        target.manuallyEnteredText = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKAdherenceCard source, Parcel out, int flags) {
        out.writeString(source.guid);
        out.writeLong(source.updatedAt);
        out.writeByte((byte) (source.softDeleted ? 1 : 0));
        out.writeByte((byte) (source.updatedByClient ? 1 : 0));
        out.writeString(source.syncTimestamp);
        out.writeSerializable(source.logger);
        out.writeString(source.reminderGuid);
        out.writeSerializable(source.type);
        out.writeString(source.text);
        out.writeString(source.medicationType);
        out.writeString(source.name);
        out.writeString(source.medicationGuid);
        out.writeByte((byte) (source.quantity != null ? 1 : 0));
        if (source.quantity != null) {
            out.writeFloat(source.quantity);
        }
        out.writeString(source.originalAlarm);
        out.writeString(source.scheduledAlarm);
        out.writeParcelable(source.medicationReference, flags);
        out.writeByte((byte) (source.manuallyEnteredText ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKAdherenceCard> getCreator() {
        return CREATOR;
    }

    private static class GKAdherenceCardCreator implements Parcelable.Creator<GKAdherenceCard> {

        @Override
        public GKAdherenceCard createFromParcel(Parcel in) {
            GKAdherenceCard obj = new GKAdherenceCard();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public GKAdherenceCard[] newArray(int size) {
            return new GKAdherenceCard[size];
        }
    }
}
