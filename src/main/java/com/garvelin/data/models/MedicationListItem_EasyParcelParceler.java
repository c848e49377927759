/*
 * Writes a MedicationListItem to a Parcel for EasyParcel and reads it back: the title, the
 * subtitle and the nested medication reference. The creator makes an empty item and fills it
 * through Parcelables.readFromParcel. newArray serves the array requests of Parcelable.Creator.
 */
package com.garvelin.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel; a null reference reads back as null.
 */
public class MedicationListItem_EasyParcelParceler implements Parceler<MedicationListItem> {

    private static final MedicationListItemCreator CREATOR = new MedicationListItemCreator();

    @Override
    public void readFromParcel(MedicationListItem target, Parcel in) {
        target.title = in.readString();
        target.subtitle = in.readString();
        // The reference class's own loader is passed so its Parcelable creator can be found when
        // the item is read back.
        target.reference = in.readParcelable(GKMedicationReference.class.getClassLoader());
    }

    @Override
    public void writeToParcel(MedicationListItem source, Parcel out, int flags) {
        out.writeString(source.title);
        out.writeString(source.subtitle);
        // flags is passed on unchanged, so the nested reference is written in the same context as
        // the item.
        out.writeParcelable(source.reference, flags);
    }

    @Override
    public Parcelable.Creator<MedicationListItem> getCreator() {
        return CREATOR;
    }

    private static class MedicationListItemCreator implements Parcelable.Creator<MedicationListItem> {
        @Override
        public MedicationListItem createFromParcel(Parcel in) {
            // Starts from the no-argument constructor, so every field is null until the parcel is
            // read into it.
            MedicationListItem obj = new MedicationListItem();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public MedicationListItem[] newArray(int size) {
            return new MedicationListItem[size];
        }
    }
}
