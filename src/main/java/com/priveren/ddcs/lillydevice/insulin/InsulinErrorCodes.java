package com.priveren.ddcs.lillydevice.insulin;

import com.garvelin.logbook.R;

/**
 * String ids of the device info widget, re-exported by InsulinErrorConstants.
 */
public abstract class InsulinErrorCodes {
    public static final int firstCode = R.string.lilly_device_info;
    public static final int secondCode = R.string.lilly_cancel;
    public static final int thirdCode = R.string.lilly_remove;
    public static final int fourthCode = R.string.lilly_remove_message;
    public static final int fifthCode = R.string.lilly_name_title;
    public static final int sixthCode = R.string.lilly_model_title;
    public static final int seventhCode = R.string.lilly_serial_title;
    public static final int eighthCode = R.string.lilly_manufacturer_title;
    public static final int ninthCode = R.string.lilly_firmware_title;
    public static final int tenthCode = R.string.lilly_hardware_title;
    public static final int eleventhCode = R.string.lilly_address_title;
    public static final int twelfthCode = R.string.lilly_system_id_title;
    public static final int thirteenthCode = R.string.lilly_unavailable;
}
