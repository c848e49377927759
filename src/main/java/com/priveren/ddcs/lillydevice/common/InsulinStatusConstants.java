package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinStatusCodes;

/**
 * firstCode is the layout that DeviceInfoWidget inflates.
 */
public abstract class InsulinStatusConstants {
    public static final int firstCode = InsulinStatusCodes.firstCode;
}
