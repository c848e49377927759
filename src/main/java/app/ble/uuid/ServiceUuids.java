/*
 * Declares another set of Bluetooth UUID constants in nested holder classes, following the pattern
 * of DeviceInfoUuids: full strings are parsed with parseUuid and 16-bit codes are expanded with
 * the Bluetooth base UUID. Several values repeat strings from DeviceInfoUuids, and the resulting
 * UUIDs compare equal by value.
 */
package app.ble.uuid;

import java.util.UUID;

public abstract class ServiceUuids {

    private static UUID parseUuid(String uuidString) {
        return UUID.fromString(uuidString);
    }

    public static abstract class ControlUuids {

        public static final UUID uuidOne = parseUuid("A08D0629-1ED8-4002-8AA9-3952E8990BB9");
        public static final UUID uuidTwo = parseUuid("3A42BD64-FE6E-4B53-BA69-0B3AEB15040E");
        public static final UUID shortUuid = toShortUuid("2A52");

        // Expands a 16-bit UUID using the Bluetooth base UUID.
        private static UUID toShortUuid(String shortUuid) {
            // A code such as "FDC7" expands to "0000FDC7-0000-1000-8000-00805f9b34fb", so
            // shortUuidTwo equals DeviceInfoUuids.SensorUuids.shortUuidOne.
            return UUID.fromString(String.format("%s%s%s", "0000", shortUuid,
                    "-0000-1000-8000-00805f9b34fb"));
        }

    }

    /**
     * Fields are created in declaration order on first access. A parse failure in any one of them
     * aborts initialization of the entire class.
     */
    public static abstract class ProtocolUuids {

        public static final UUID uuidOne = parseUuid("7C7EE15E-F61D-4BEE-972D-D09F13F486A2");
        public static final UUID uuidTwo = parseUuid("9DD914AC-35BC-4AD7-8E26-560AC04AF548");
        public static final UUID uuidThree = parseUuid("9C977568-D7B5-410C-A20F-3FEAF43685B7");
        public static final UUID uuidFour = parseUuid("7FEA9DED-D736-4ED4-8687-D17622F31FAF");
        public static final UUID uuidFive = parseUuid("B0B4673A-741F-49ED-A781-0FD66D5EDEB8");
        public static final UUID shortUuid = toShortUuid("2A52");
        public static final UUID uuidSix = parseUuid("8CE09B0C-6A7F-48DC-8679-19D7CF5BC35B");
        public static final UUID shortUuidTwo = toShortUuid("FDC7");

        // Expands a 16-bit UUID using the Bluetooth base UUID.
        private static UUID toShortUuid(String shortUuid) {
            return UUID.fromString(String.format("%s%s%s", "0000", shortUuid,
                    "-0000-1000-8000-00805f9b34fb"));
        }

    }


}
