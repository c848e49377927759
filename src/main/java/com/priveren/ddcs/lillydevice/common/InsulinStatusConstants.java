package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinStatusCodes;

/**
 * lilly_device_info is the layout that DeviceInfoWidget inflates.
 */
public abstract class InsulinStatusConstants {
    public static final int lilly_device_info = InsulinStatusCodes.lilly_device_info;
}
