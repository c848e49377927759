package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * These static setters write AbstractBleDevice fields directly, with no null check or
 * validation.
 */
public abstract class DeviceFieldSetters {

    public static void setContext(AbstractBleDevice lillyDevice, Context context) {
        lillyDevice.context = context;
    }

    public static void setDeviceClient(AbstractBleDevice lillyDevice, RxBleClient deviceClient) {
        lillyDevice.deviceClient = deviceClient;
    }

}
