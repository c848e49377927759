package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import storage.CacheDatabase;

/**
 * These static setters write AbstractLillyDevice fields directly, with no null check or
 * validation.
 */
public abstract class DeviceFieldSetters {

    public static void setContext(AbstractLillyDevice lillyDevice, Context context) {
        lillyDevice.context = context;
    }

    public static void setDeviceClient(AbstractLillyDevice lillyDevice, CacheDatabase deviceClient) {
        lillyDevice.deviceClient = deviceClient;
    }

}
