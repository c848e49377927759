/*
 * Moves a DeviceList.Device through a Parcel as ten positional values: five name strings, the
 * types array, the primary type and three support values. readFromParcel must read in exactly the
 * order writeToParcel writes, because a shift by one assigns every later value to the wrong field.
 * The creator builds an empty Device and hands it, with the parcel, to Parcelables.readFromParcel.
 */
package com.garvelin.data.models.device;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel; the support values travel as Serializable.
 */
public class DeviceList$Device_EasyParcelParceler implements Parceler<DeviceList.Device> {

    private static final DeviceCreator CREATOR = new DeviceCreator();

    @Override
    public void readFromParcel(DeviceList.Device target, Parcel in) {
        target.id = in.readString();
        target.name = in.readString();
        target.nameAndroid = in.readString();
        target.brand = in.readString();
        target.model = in.readString();
        // createStringArray gives null for an array that was written as null.
        target.types = in.createStringArray();
        // The raw primaryType field travels, not getPrimaryType(). A null server value therefore
        // stays null, and the fallback to the first of the types still applies after the trip.
        target.primaryType = in.readString();
        // Each DeviceSupport value crosses as the Java serialisation of its enum constant, and
        // null stays null.
        target.android = (DeviceList.DeviceSupport) in.readSerializable();
        target.uploader = (DeviceList.DeviceSupport) in.readSerializable();
        target.researchAndroid = (DeviceList.DeviceSupport) in.readSerializable();
    }

    @Override
    public void writeToParcel(DeviceList.Device source, Parcel out, int flags) {
        out.writeString(source.id);
        out.writeString(source.name);
        out.writeString(source.nameAndroid);
        out.writeString(source.brand);
        out.writeString(source.model);
        out.writeStringArray(source.types);
        out.writeString(source.primaryType);
        out.writeSerializable(source.android);
        out.writeSerializable(source.uploader);
        out.writeSerializable(source.researchAndroid);
    }

    @Override
    public Parcelable.Creator<DeviceList.Device> getCreator() {
        return CREATOR;
    }

    private static class DeviceCreator implements Parcelable.Creator<DeviceList.Device> {
        @Override
        public DeviceList.Device createFromParcel(Parcel in) {
            DeviceList.Device obj = new DeviceList.Device();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public DeviceList.Device[] newArray(int size) {
            return new DeviceList.Device[size];
        }
    }
}
