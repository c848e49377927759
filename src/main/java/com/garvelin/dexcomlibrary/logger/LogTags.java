/*
 * Defines fixed tag strings as static constants in a class with a private constructor that is
 * never called. Some values differ from their field names, such as UI holding "UserInterface" and
 * Ble holding "TransmitterBLE".
 */
package com.garvelin.dexcomlibrary.logger;

public final class LogTags {

    public static final String TestSocket = "TestSocket";
    public static final String Test = "Test";

    public static final String UI = "UserInterface";

    public static final String CgmService = "CgmService";
    public static final String Ble = "TransmitterBLE";
    public static final String Packets = "Packets";
    public static final String AlertSystem = "AlertSystem";

    public static final String Wear = "Wear";

    private LogTags() {
    }
}
