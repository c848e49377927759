/*
 * Moves a DeviceList through a Parcel as its device array followed by the appVersion string, and
 * reads them back in the same order. DeviceList.Device.CREATOR rebuilds each Device, and a null
 * devices array comes back null. The creator fills an empty DeviceList through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.models.device;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * Reads in the same order as writeToParcel; the parcel carries only positional values.
 */
public class DeviceList_EasyParcelParceler implements Parceler<DeviceList> {

    private static final DeviceListCreator CREATOR = new DeviceListCreator();

    @Override
    public void readFromParcel(DeviceList target, Parcel in) {
        // This read must stay first, because appVersion is read from wherever the array ends.
        target.devices = in.createTypedArray(DeviceList.Device.CREATOR);
        target.appVersion = in.readString();
    }

    @Override
    public void writeToParcel(DeviceList source, Parcel out, int flags) {
        out.writeTypedArray(source.devices, flags);
        out.writeString(source.appVersion);
    }

    @Override
    public Parcelable.Creator<DeviceList> getCreator() {
        return CREATOR;
    }

    private static class DeviceListCreator implements Parcelable.Creator<DeviceList> {
        @Override
        public DeviceList createFromParcel(Parcel in) {
            DeviceList obj = new DeviceList();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public DeviceList[] newArray(int size) {
            return new DeviceList[size];
        }
    }
}
