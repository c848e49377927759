/*
 * Decodes the low eight bits of an int into one boolean per bit and an eight-character binary
 * string that toString returns, while getValue keeps the int as given.
 */
package app.insulin;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Locale;

public class ByteFlags implements Serializable {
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

    public ByteFlags(int value) {
        this.value=value;
        // toBinaryString's digits are read by BigInteger as a decimal number so %032d can zero-pad
        // them to 32 characters, then substring(24) keeps the last eight; value 5 gives "101" and
        // then "00000101", and any bits above bit 7 drop out of the string.
        this.bits= String.format(Locale.US, "%032d",new BigInteger(Integer.toBinaryString(value))).substring(24);
        // For zero only the zero field is set; the bit fields keep their default false, which is
        // what the masks would give anyway.
        if(value==0) {
            this.zero=true;
        } else {
            // Each test is true exactly when that bit is set, since & with a mask up to 0x80 never
            // yields a negative result.
            this.bit0= (value & 0x01)>0;
            this.bit1=(value & 0x02)>0;
            this.bit2=(value & 0x04)>0;
            this.bit3=(value & 0x08)>0;
            this.bit4=(value & 0x10)>0;
            this.bit5=(value & 0x20)>0;
            this.bit6=(value & 0x40)>0;
            this.bit7=(value & 0x80)>0;
        }
    }

    public int getValue() {
        return value;
    }

    public boolean isBit0() {
        return bit0;
    }

    public boolean isBit3() {
        return bit3;
    }

    @Override
    public String toString() {
        return bits;
    }
}
