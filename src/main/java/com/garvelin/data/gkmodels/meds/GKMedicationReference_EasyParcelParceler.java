/*
 * Writes GKMedicationReference to a Parcel and reads it back in one fixed field order. The two
 * enums travel through Java serialization and softDeleted as a single byte. The creator builds an
 * empty reference and passes it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.models.MedicationConstants;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKMedicationReference_EasyParcelParceler implements Parceler<GKMedicationReference> {
    private static final GKMedicationReferenceCreator CREATOR = new GKMedicationReferenceCreator();

    @Override
    public void readFromParcel(GKMedicationReference obj, Parcel in) {
        obj.guid = in.readString();
        obj.type = (GKMedicationReference.Type) in.readSerializable();
        obj.brand = in.readString();
        obj.generic = in.readString();
        obj.units = in.readString();
        obj.pharma = in.readString();
        obj.insulinType = (MedicationConstants.InsulinType) in.readSerializable();
        // Any byte other than 1 reads as false; writeToParcel only ever emits 0 or 1.
        obj.softDeleted = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKMedicationReference obj, Parcel out, int flags) {
        out.writeString(obj.guid);
        out.writeSerializable(obj.type);
        out.writeString(obj.brand);
        out.writeString(obj.generic);
        out.writeString(obj.units);
        out.writeString(obj.pharma);
        out.writeSerializable(obj.insulinType);
        out.writeByte(obj.softDeleted ? (byte) 1 : (byte) 0);
    }

    @Override
    public Parcelable.Creator<GKMedicationReference> getCreator() {
        return CREATOR;
    }

    /**
     * Returned by getCreator through the single static CREATOR instance.
     */
    private static class GKMedicationReferenceCreator implements Parcelable.Creator<GKMedicationReference> {
        @Override
        public GKMedicationReference createFromParcel(Parcel in) {
            GKMedicationReference obj = new GKMedicationReference();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public GKMedicationReference[] newArray(int size) {
            return new GKMedicationReference[size];
        }
    }
}
