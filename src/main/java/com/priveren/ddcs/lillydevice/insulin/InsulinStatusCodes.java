package com.priveren.ddcs.lillydevice.insulin;

import com.garvelin.logbook.R;

/**
 * The device info widget's layout, re-exported by InsulinStatusConstants.
 */
public abstract class InsulinStatusCodes {
    public static final int lilly_device_info = R.layout.lilly_device_info;
}
