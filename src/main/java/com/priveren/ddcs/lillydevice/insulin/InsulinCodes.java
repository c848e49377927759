/*
 * Aliases the widget's view ids under this package, so its code can name them without importing
 * the app's R class; each field holds the id the resource build assigned.
 */
package com.priveren.ddcs.lillydevice.insulin;

import com.garvelin.logbook.R;

/**
 * View ids of the device info widget's layout (InsulinStatusCodes.lilly_device_info), re-exported by
 * InsulinConstants: the remove button, the value views and their labels (the _label ids).
 */
public abstract class InsulinCodes {
    /**
     * These values come from the resource build, so they hold only within one build of the app and
     * should not be persisted.
     */
    public static final int lilly_remove_button = R.id.lilly_remove_button;
    /**
     * From here each value id is followed by its caption id, for eight details in all.
     */
    public static final int lilly_firmware = R.id.lilly_firmware;
    public static final int lilly_firmware_label = R.id.lilly_firmware_label;
    public static final int lilly_manufacturer = R.id.lilly_manufacturer;
    public static final int lilly_manufacturer_label = R.id.lilly_manufacturer_label;
    public static final int lilly_name = R.id.lilly_name;
    public static final int lilly_name_label = R.id.lilly_name_label;
    public static final int lilly_model = R.id.lilly_model;
    public static final int lilly_model_label = R.id.lilly_model_label;
    public static final int lilly_system_id = R.id.lilly_system_id;
    public static final int lilly_system_id_label = R.id.lilly_system_id_label;
    public static final int lilly_serial = R.id.lilly_serial;
    public static final int lilly_serial_label = R.id.lilly_serial_label;
    public static final int lilly_hardware = R.id.lilly_hardware;
    public static final int lilly_hardware_label = R.id.lilly_hardware_label;
    public static final int lilly_address = R.id.lilly_address;
    public static final int lilly_address_label = R.id.lilly_address_label;
}
