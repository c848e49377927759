package com.priveren.ddcs.lillydevice.insulin;

import com.garvelin.logbook.R;

/**
 * View ids of the device info widget's layout (InsulinStatusCodes.firstCode), re-exported by
 * InsulinConstants. Even codes are the value views and the remove button, odd codes their labels.
 */
public abstract class InsulinCodes {
    public static final int firstCode = R.id.lilly_remove_button;
    public static final int secondCode = R.id.lilly_firmware;
    public static final int thirdCode = R.id.lilly_firmware_label;
    public static final int fourthCode = R.id.lilly_manufacturer;
    public static final int fifthCode = R.id.lilly_manufacturer_label;
    public static final int sixthCode = R.id.lilly_name;
    public static final int seventhCode = R.id.lilly_name_label;
    public static final int eighthCode = R.id.lilly_model;
    public static final int ninthCode = R.id.lilly_model_label;
    public static final int tenthCode = R.id.lilly_system_id;
    public static final int eleventhCode = R.id.lilly_system_id_label;
    public static final int twelfthCode = R.id.lilly_serial;
    public static final int thirteenthCode = R.id.lilly_serial_label;
    public static final int fourteenthCode = R.id.lilly_hardware;
    public static final int fifteenthCode = R.id.lilly_hardware_label;
    public static final int sixteenthCode = R.id.lilly_address;
    public static final int seventeenthCode = R.id.lilly_address_label;
}
