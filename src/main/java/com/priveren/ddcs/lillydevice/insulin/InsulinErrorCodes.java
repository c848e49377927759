/*
 * Aliases the widget's string ids under this package, alongside InsulinCodes for views and
 * InsulinStatusCodes for the layout.
 */
package com.priveren.ddcs.lillydevice.insulin;

import com.garvelin.logbook.R;

/**
 * String ids of the device info widget, re-exported by InsulinErrorConstants.
 */
public abstract class InsulinErrorCodes {
    /**
     * Resource ids are plain ints, so a wrong alias here still compiles and shows the wrong text.
     */
    public static final int lilly_device_info = R.string.lilly_device_info;
    public static final int lilly_cancel = R.string.lilly_cancel;
    public static final int lilly_remove = R.string.lilly_remove;
    public static final int lilly_remove_message = R.string.lilly_remove_message;
    /**
     * The eight _title strings match the eight value views of InsulinCodes one for one, from name
     * to system id.
     */
    public static final int lilly_name_title = R.string.lilly_name_title;
    public static final int lilly_model_title = R.string.lilly_model_title;
    public static final int lilly_serial_title = R.string.lilly_serial_title;
    public static final int lilly_manufacturer_title = R.string.lilly_manufacturer_title;
    public static final int lilly_firmware_title = R.string.lilly_firmware_title;
    public static final int lilly_hardware_title = R.string.lilly_hardware_title;
    public static final int lilly_address_title = R.string.lilly_address_title;
    public static final int lilly_system_id_title = R.string.lilly_system_id_title;
    public static final int lilly_unavailable = R.string.lilly_unavailable;
}
