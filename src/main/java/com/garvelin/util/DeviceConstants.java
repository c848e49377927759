package com.garvelin.util;

import android.os.Build;

/**
 * Describes the phone the app runs on, for diagnostics headers and file names.
 */
public final class DeviceConstants {

    private DeviceConstants() {
    }

    /** "Manufacturer Model", without the manufacturer twice when the model already starts with it. */
    public static String friendlyDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String text) {
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
