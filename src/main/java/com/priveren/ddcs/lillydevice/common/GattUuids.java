package com.priveren.ddcs.lillydevice.common;

import java.util.UUID;

/**
 * Utility class to represent BLE service and characteristic UUIDs.
 * Short UUIDs are are the ones defined in the Bluetooth SIG database.
 * Full UUIDs are the UUIDs that are custom to the vendor ecosystem.
 */
public abstract class GattUuids {

    /**
     * Long (full) specific custom GATT (Generic Attribute Profile) UUID.
     */
    public static final UUID vendorServiceUuid = parseFullUuid("0562153a-2f08-4965-839a-3a3167b3649b");

    /**
     * Short specific GATT service UUIDs.
     */
    public static final UUID glucoseServiceUuid = parseShortUuid("1808");

    /**
     * Short specific GATT characteristic UUIDs for glucose service.
     */
    public static final UUID glucoseMeasurementUuid = parseShortUuid("2A18");
    public static final UUID glucoseContextUuid = parseShortUuid("2A34");
    public static final UUID glucoseFeatureUuid = parseShortUuid("2A51");
    public static final UUID recordAccessUuid = parseShortUuid("2A52");

    public static final UUID batteryLevelUuid = parseShortUuid("2A19");

    /**
     * Short specific GATT characteristic UUIDs for "current time" service.
     */
    public static final UUID currentTimeUuid = parseShortUuid("2A2B");
    public static final UUID localTimeUuid = parseShortUuid("2A0F");
    public static final UUID referenceTimeUuid = parseShortUuid("2A14");

    /**
     * Short specific GATT characteristic UUIDs for device info.
     */

    public static final UUID manufacturerNameUuid = parseShortUuid("2A29");
    public static final UUID modelNumberUuid = parseShortUuid("2A24");
    public static final UUID serialNumberUuid = parseShortUuid("2A25");
    public static final UUID hardwareRevisionUuid = parseShortUuid("2A27");
    public static final UUID firmwareRevisionUuid = parseShortUuid("2A26");
    public static final UUID softwareRevisionUuid = parseShortUuid("2A28");
    public static final UUID systemIdUuid = parseShortUuid("2A23");
    public static final UUID pnpIdUuid = parseShortUuid("2A50");


    /**
     * Converts a textual representation of a full (128-bit) UUID to
     * a wrapped java.util.Uuid object.
     *
     * @param fullUuid Full (128-bit) UUID.
     * @return java.util.Uuid representation of a given full UUID.
     */
    private static UUID parseFullUuid(String fullUuid) {
        // UUID.fromString throws IllegalArgumentException on malformed text. These parsers run in
        // static field initializers, so a bad string would surface as ExceptionInInitializerError
        // when the class loads.
        return UUID.fromString(fullUuid);
    }

    /**
     * Converts a textual representation of a short (16-bit) UUID to
     * a wrapped java.util.UUID object based on the Bluetooth base UUID.
     *
     * @param shortUuid Short (16-bit) UUID.
     * @return java.util.UUID representation of a given short UUID.
     */
    private static UUID parseShortUuid(String shortUuid) {
        // This is the Bluetooth base UUID. A 16-bit SIG alias fills the last four hex digits of
        // the first group, after the fixed 0000 prefix.
        String baseUuid = "0000%s-0000-1000-8000-00805f9b34fb";
        // The alias is inserted as given, with no padding or case change. "2A18" yields
        // "00002A18-0000-1000-8000-00805f9b34fb", which parses to the same UUID as the lowercase
        // form. Pass exactly four hex digits.
        String result = String.format(baseUuid, shortUuid);

        return UUID.fromString(result);
    }
}
