package com.priveren.ddcs.lillydevice.common;

import com.priveren.ddcs.lillydevice.insulin.InsulinCodes;

/**
 * Re-exports InsulinCodes values under this package. DeviceInfoWidget passes them to
 * findRequiredView as view ids, so each one must exist in the inflated layout.
 */
public abstract class InsulinConstants {

    public static final int firstCode = InsulinCodes.firstCode;
    public static final int secondCode = InsulinCodes.secondCode;
    public static final int thirdCode = InsulinCodes.thirdCode;
    public static final int fourthCode = InsulinCodes.fourthCode;
    public static final int fifthCode = InsulinCodes.fifthCode;
    public static final int sixthCode = InsulinCodes.sixthCode;
    public static final int seventhCode = InsulinCodes.seventhCode;
    public static final int eighthCode = InsulinCodes.eighthCode;
    public static final int ninthCode = InsulinCodes.ninthCode;
    public static final int tenthCode = InsulinCodes.tenthCode;
    public static final int eleventhCode = InsulinCodes.eleventhCode;
    public static final int twelfthCode = InsulinCodes.twelfthCode;
    public static final int thirteenthCode = InsulinCodes.thirteenthCode;
    public static final int fourteenthCode = InsulinCodes.fourteenthCode;
    public static final int fifteenthCode = InsulinCodes.fifteenthCode;
    public static final int sixteenthCode = InsulinCodes.sixteenthCode;
    public static final int seventeenthCode = InsulinCodes.seventeenthCode;
}
