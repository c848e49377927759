/*
 * Mirrors selected ids from InsulinErrorCodes as public int fields in this package.
 */
package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinErrorCodes;

/**
 * Re-exports InsulinErrorCodes. DeviceInfoWidget passes these to getString, so lilly_unavailable,
 * lilly_cancel, lilly_remove and lilly_remove_message must stay string resources.
 */
public abstract class InsulinErrorConstants {
    /**
     * Shares its name with InsulinStatusConstants.lilly_device_info, but DeviceInfoWidget inflates
     * the layout through InsulinStatusConstants. The two are not interchangeable unless they hold
     * the same id.
     */
    public static final int lilly_device_info = InsulinErrorCodes.lilly_device_info;
    /**
     * Labels the dialog button that only dismisses the dialog. lilly_remove labels the button that
     * disconnects the device and hides the widget.
     */
    public static final int lilly_cancel = InsulinErrorCodes.lilly_cancel;
    public static final int lilly_remove = InsulinErrorCodes.lilly_remove;
    public static final int lilly_remove_message = InsulinErrorCodes.lilly_remove_message;
    public static final int lilly_name_title = InsulinErrorCodes.lilly_name_title;
    public static final int lilly_model_title = InsulinErrorCodes.lilly_model_title;
    public static final int lilly_serial_title = InsulinErrorCodes.lilly_serial_title;
    public static final int lilly_manufacturer_title = InsulinErrorCodes.lilly_manufacturer_title;
    public static final int lilly_firmware_title = InsulinErrorCodes.lilly_firmware_title;
    public static final int lilly_hardware_title = InsulinErrorCodes.lilly_hardware_title;
    public static final int lilly_address_title = InsulinErrorCodes.lilly_address_title;
    public static final int lilly_system_id_title = InsulinErrorCodes.lilly_system_id_title;
    /**
     * Shown in place of an address or system id whose toString returns "unavailable".
     */
    public static final int lilly_unavailable = InsulinErrorCodes.lilly_unavailable;
}
