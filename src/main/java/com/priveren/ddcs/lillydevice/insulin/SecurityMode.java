/*
 * Security modes a device can report, each with an integer code and a description. getInstance
 * maps a code back to its constant.
 */
package com.priveren.ddcs.lillydevice.insulin;

/**
 * Enumeration to denote the security mode.
 */
public enum SecurityMode {
    DISABLED(0, "none"),
    MODE1(1, "AES-CCM");

    private int value;
    private String description;

    SecurityMode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Scans values() in order. For example, 1 returns MODE1, while any code other than 0 or 1
     * returns null, so callers must handle null.
     */
    public static SecurityMode getInstance(int value) {
        for (SecurityMode securityMode : SecurityMode.values()) {
            if (securityMode.getValue() == value) {
                return securityMode;
            }
        }

        return null;
    }

    public String getDescription() {
        return this.description;
    }

    public int getValue() {
        return value;
    }
}
