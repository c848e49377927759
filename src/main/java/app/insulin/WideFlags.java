/*
 * Decodes the low eleven bits of an int into one boolean per bit and a binary string that toString
 * returns. GlucoseReading keeps one as its status, and its convert picks a scaling from bits 7 and
 * 8. isError combines bits 9 and 10.
 */
package app.insulin;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Locale;

public final class WideFlags implements Serializable {
    private int value;
    private String bits;
    private boolean zero;
    private boolean bit0;
    private boolean bit1;
    private boolean bit2;
    private boolean bit3;
    private boolean bit4;
    private boolean bit5;
    private boolean bit6;
    private boolean bit7;
    private boolean bit8;
    private boolean bit9;
    private boolean bit10;

    public WideFlags(int value) {
        this.value=value;
        // Digits from toBinaryString are read as a decimal BigInteger, zero-padded to 32
        // characters and cut by substring(23), which keeps the last nine; value 261 (0x105) gives
        // "100000101", and bits 9 and 10, though decoded below, do not appear in the string.
        this.bits=String.format(Locale.US, "%032d",new BigInteger(Integer.toBinaryString(value))).substring(23);
        // Zero sets only the zero field; all bit fields keep their default false.
        if(value==0) {
            this.zero=true;
        } else {
            this.bit0=(value & 0x01)>0;
            this.bit1=(value & 0x02)>0;
            this.bit2=(value & 0x04)>0;
            this.bit3=(value & 0x08)>0;
            this.bit4=(value & 0x10)>0;
            this.bit5=(value & 0x20)>0;
            this.bit6=(value & 0x40)>0;
            this.bit7=(value & 0x80)>0;
            this.bit8=(value & 0x100)>0;
            this.bit9=(value & 0x200)>0;
            this.bit10=(value & 0x400)>0;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Bits 9 and 10 describe no field of a record; either one marks the record as an error. They
     * are among the bits that the pen manager's clock mask clears.
     */
    public boolean isError() {
        // 0x200 or 0x400 alone gives true; 0x1FF gives false, since only bits 0 to 8 are set.
        return bit9 || bit10;
    }

    public boolean isBit4() {
        return bit4;
    }

    public boolean isBit8() {
        return bit8;
    }

    public boolean isBit6() {
        return bit6;
    }

    public boolean isBit3() {
        return bit3;
    }

    public boolean isBit7() {
        return bit7;
    }

    public boolean isBit5() {
        return bit5;
    }

    public boolean isBit2() {
        return bit2;
    }

    @Override
    public String toString() {
        return bits;
    }
}
