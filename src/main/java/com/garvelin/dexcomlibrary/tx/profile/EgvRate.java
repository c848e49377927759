package com.garvelin.dexcomlibrary.tx.profile;

/**
 * Converters between the rate values exposed externally and the encoded bytes.  The rate is
 * encoded at 10x, permitting an increment of 0.1.
 */
public final class EgvRate {
    public static final byte InvalidRate = 127; // 0x7f

    private EgvRate() {
    }

    /**
     * Encodes at 10x and truncates toward zero, so 1.25 becomes 12 and -0.35 becomes -3. Results
     * outside -128..127 wrap, and 12.7 gives 127, which reads back as NaN.
     */
    public static byte getRateAsByte(final double rateAsDouble) {
        if (Double.isNaN(rateAsDouble)) {
            return InvalidRate;
        } else {
            return (byte)(rateAsDouble * 10);
        }
    }

    public static double getRateAsDouble(final byte rateByte) {
        if (rateByte == InvalidRate) {
            return Double.NaN;
        } else {
            // Signed, so byte -15 decodes to -1.5.
            return rateByte / (double)10;
        }
    }
}
