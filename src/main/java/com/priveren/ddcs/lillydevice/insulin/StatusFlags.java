/*
 * Decodes an integer status word into boolean flags for bits 0 to 14 and keeps a 15-character
 * binary text of those bits for toString.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.io.Serializable;
import java.math.BigInteger;

public class StatusFlags implements Serializable {
    private boolean zeroFlag;
    private int bits;
    private String bitString;
    private boolean flag0;
    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private boolean flag4;
    private boolean flag5;
    private boolean flag6;
    private boolean flag7;
    private boolean flag8;
    private boolean flag9;
    private boolean flag10;
    private boolean flag11;
    private boolean flag12;
    private boolean flag13;
    private boolean flag14;


    public StatusFlags(int indicator) {
        this.bits = indicator;
        // toBinaryString yields the binary digits. Parsing them as a decimal BigInteger lets %032d
        // zero-pad to 32 characters, and substring(17) keeps the last 15, bits 14 down to 0.
        // Example: indicator 5 gives "000000000000101". A negative indicator already yields 32
        // digits, so its higher bits are simply cut off.
        this.bitString = String.format("%032d", new BigInteger(Integer.toBinaryString(indicator))).substring(17);
        // Zero sets only zeroFlag and returns early. The flag fields keep their default false,
        // matching what the bit tests would give.
        if (indicator == 0) {
            zeroFlag = true;
            return;
        }
        // flagN is true when bit N is set, tested with mask 2 to the power N. Masks never exceed
        // 16384, so the AND is never negative and > 0 is enough. Bits 15 and up are ignored.
        boolean z = (indicator & 1) > 0;
        this.flag0 = z;
        z = (indicator & 2) > 0;
        this.flag1 = z;
        z = (indicator & 4) > 0;
        this.flag2 = z;
        z = (indicator & 8) > 0;
        this.flag3 = z;
        z = (indicator & 16) > 0;
        this.flag4 = z;
        z = (indicator & 32) > 0;
        this.flag5 = z;
        z = (indicator & 64) > 0;
        this.flag6 = z;
        z = (indicator & 128) > 0;
        this.flag7 = z;
        z = (indicator & 256) > 0;
        this.flag8 = z;
        z = (indicator & 512) > 0;
        this.flag9 = z;
        z = (indicator & 1024) > 0;
        this.flag10 = z;
        z = (indicator & 2048) > 0;
        this.flag11 = z;
        z = (indicator & 4096) > 0;
        this.flag12 = z;
        z = (indicator & 8192) > 0;
        this.flag13 = z;
        this.flag14 = (indicator & 16384) > 0;
    }

    public boolean isFlag8() {
        return this.flag8;
    }

    @Override
    public String toString() {
        return this.bitString;
    }
}
