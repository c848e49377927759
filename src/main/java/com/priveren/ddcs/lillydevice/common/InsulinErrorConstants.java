package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinErrorCodes;

/**
 * Re-exports InsulinErrorCodes. DeviceInfoWidget passes these to getString, so thirteenthCode,
 * secondCode, thirdCode and fourthCode must stay string resources.
 */
public abstract class InsulinErrorConstants {
    public static final int firstCode = InsulinErrorCodes.firstCode;
    public static final int secondCode = InsulinErrorCodes.secondCode;
    public static final int thirdCode = InsulinErrorCodes.thirdCode;
    public static final int fourthCode = InsulinErrorCodes.fourthCode;
    public static final int fifthCode = InsulinErrorCodes.fifthCode;
    public static final int sixthCode = InsulinErrorCodes.sixthCode;
    public static final int seventhCode = InsulinErrorCodes.seventhCode;
    public static final int eighthCode = InsulinErrorCodes.eighthCode;
    public static final int ninthCode = InsulinErrorCodes.ninthCode;
    public static final int tenthCode = InsulinErrorCodes.tenthCode;
    public static final int eleventhCode = InsulinErrorCodes.eleventhCode;
    public static final int twelfthCode = InsulinErrorCodes.twelfthCode;
    public static final int thirteenthCode = InsulinErrorCodes.thirteenthCode;
}
