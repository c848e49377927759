/*
 * Re-exports view ids from InsulinCodes into this package. DeviceInfoWidget looks up
 * lilly_remove_button and each non-label id with findRequiredView. The inflated device-info layout
 * must therefore contain all of them, or the widget's constructor throws.
 */
package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinCodes;

public abstract class InsulinConstants {

    /**
     * Its click opens the remove confirmation dialog.
     */
    public static final int lilly_remove_button = InsulinCodes.lilly_remove_button;
    public static final int lilly_firmware = InsulinCodes.lilly_firmware;
    public static final int lilly_firmware_label = InsulinCodes.lilly_firmware_label;
    public static final int lilly_manufacturer = InsulinCodes.lilly_manufacturer;
    public static final int lilly_manufacturer_label = InsulinCodes.lilly_manufacturer_label;
    /**
     * Bound to the view that receives the model name.
     */
    public static final int lilly_name = InsulinCodes.lilly_name;
    public static final int lilly_name_label = InsulinCodes.lilly_name_label;
    /**
     * Bound to the view that receives the software version.
     */
    public static final int lilly_model = InsulinCodes.lilly_model;
    public static final int lilly_model_label = InsulinCodes.lilly_model_label;
    public static final int lilly_system_id = InsulinCodes.lilly_system_id;
    public static final int lilly_system_id_label = InsulinCodes.lilly_system_id_label;
    public static final int lilly_serial = InsulinCodes.lilly_serial;
    public static final int lilly_serial_label = InsulinCodes.lilly_serial_label;
    public static final int lilly_hardware = InsulinCodes.lilly_hardware;
    public static final int lilly_hardware_label = InsulinCodes.lilly_hardware_label;
    public static final int lilly_address = InsulinCodes.lilly_address;
    public static final int lilly_address_label = InsulinCodes.lilly_address_label;
}
