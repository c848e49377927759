package com.garvelin.data.models.device;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * The reference list of devices the server knows (GET reference/devices), cached in the
 * preferences together with the app version that downloaded it.
 */
@EasyParcel
public class DeviceList extends EasyParcelable {

    public static final Parcelable.Creator<DeviceList> CREATOR = Parcelables.getCreator(DeviceList.class);

    @SerializedName("devices")
    public Device[] devices;

    @SerializedName("appVersion")
    public String appVersion;

    /**
     * The device whose id is the given reference device id, or null.
     */
    public Device getForId(String id) {
        if (devices != null && id != null) {
            for (Device device : devices) {
                if (id.equals(device.id)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * The device whose Android name (see Device.getName) is the given name, ignoring case, or null.
     */
    public Device getForName(String name) {
        if (devices != null && name != null) {
            for (Device device : devices) {
                if (name.equalsIgnoreCase(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }

    public enum DeviceSupport {
        @SerializedName("supported") SUPPORTED,
        @SerializedName("unsupported") UNSUPPORTED
    }

    @EasyParcel
    public static class Device extends EasyParcelable {

        public static final Parcelable.Creator<Device> CREATOR = Parcelables.getCreator(Device.class);

        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("nameAndroid")
        public String nameAndroid;
        @SerializedName("brand")
        public String brand;
        @SerializedName("model")
        public String model;
        @SerializedName("types")
        public String[] types;
        @SerializedName("primaryType")
        String primaryType;
        @SerializedName("android")
        public DeviceSupport android;
        @SerializedName("uploader")
        public DeviceSupport uploader;
        @SerializedName("researchAndroid")
        public DeviceSupport researchAndroid;
        /** The shop's product variant of the device, for welcome-kit and cart orders. */
        @SerializedName("productVariantId")
        public long productVariantId;

        /**
         * The device's category (meter, cgm, pump, insulin_pen, fitness_and_health): the server's primaryType, else the
         * first of its types (the test devices the app lists itself give only their types).
         */
        public String getPrimaryType() {
            return primaryType != null || types == null || types.length == 0 ? primaryType : types[0];
        }

        /**
         * The name the Android app knows the device by (a SyncDeviceType name): nameAndroid when the
         * server gives one, else name.
         */
        public String getName() {
            return nameAndroid != null ? nameAndroid : name;
        }

        /** True when the device's types hold a glucose category (cgm, meter) and an insulin one (pump, insulin_pen). */
        public boolean hasBothGlucoseAndInsulinTypes() {
            if (types == null) return false;
            java.util.List<String> list = java.util.Arrays.asList(types);
            return (list.contains("cgm") || list.contains("meter")) && (list.contains("pump") || list.contains("insulin_pen"));
        }
    }

    /**
     * A device's brand and model, as shown in titles.
     */
    public static class BrandModelPair {
        public final String brand;
        public final String model;

        public BrandModelPair(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }
    }
}
