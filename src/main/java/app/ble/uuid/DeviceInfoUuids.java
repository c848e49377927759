/*
 * Holds fixed Bluetooth UUID constants in nested holder classes, each built once when its class is
 * first initialized. Full 128-bit strings go through the shared parseUuid. Each nested class that
 * uses 16-bit short codes has its own copy of toShortUuid, which expands them. Nothing here is
 * mutable or meant to be instantiated.
 */
package app.ble.uuid;

import java.util.UUID;

public abstract class DeviceInfoUuids {

    public static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Shared by the nested classes. UUID.fromString accepts the upper-case hex used below. The
     * resulting UUIDs compare by value, so their lower-case toString form does not affect
     * equality.
     */
    private static UUID parseUuid(String uuidString) {
        return UUID.fromString(uuidString);
    }

    public static abstract class PairingUuids {

        public static final UUID uuidOne = parseUuid("A08D0629-1ED8-4002-8AA9-3952E8990BB9");
        public static final UUID uuidTwo = parseUuid("3A42BD64-FE6E-4B53-BA69-0B3AEB15040E");
        public static final UUID shortUuid = toShortUuid("2A52");

        // Expands a 16-bit UUID using the Bluetooth base UUID.
        private static UUID toShortUuid(String shortUuid) {
            // For example, "2A52" becomes "00002A52-0000-1000-8000-00805f9b34fb". The argument
            // should be four hex digits so that the first group comes out eight characters long.
            return UUID.fromString(String.format("%s%s%s", "0000", shortUuid,
                    "-0000-1000-8000-00805f9b34fb"));
        }

    }

    /**
     * Static fields initialize in textual order on first use. A malformed string in any of them
     * fails initialization of the whole class with ExceptionInInitializerError.
     */
    public static abstract class SensorUuids {

        public static final UUID shortUuidOne = toShortUuid("FDC7");
        public static final UUID uuidTwo = parseUuid("7C7EE15E-F61D-4BEE-972D-D09F13F486A2");
        public static final UUID uuidThree = parseUuid("9DD914AC-35BC-4AD7-8E26-560AC04AF548");
        public static final UUID uuidFour = parseUuid("9C977568-D7B5-410C-A20F-3FEAF43685B7");
        public static final UUID uuidFive = parseUuid("7FEA9DED-D736-4ED4-8687-D17622F31FAF");
        public static final UUID shortUuidTwo = toShortUuid("2A52");
        public static final UUID uuidSix = parseUuid("8CE09B0C-6A7F-48DC-8679-19D7CF5BC35B");
        public static final UUID uuidSeven = parseUuid("1424DD00-70BC-4AE0-A044-3ED3DEC9C9D3");
        public static final UUID uuidEight = parseUuid("203AE1AA-8BC7-41AA-5346-17AB1341A31A");

        // Expands a 16-bit UUID using the Bluetooth base UUID.
        private static UUID toShortUuid(String shortUuid) {
            return UUID.fromString(String.format("%s%s%s", "0000", shortUuid,
                    "-0000-1000-8000-00805f9b34fb"));
        }

    }

    public static abstract class VendorUuids {

        public static final UUID uuidOne = parseUuid("BB1EEDFE-44A2-01C0-5137-DABE3413102F");
        public static final UUID uuidTwo = parseUuid("A4CF1D30-5B01-4EFE-A8C9-FD57BA1257A4");
        public static final UUID uuidThree = parseUuid("D81A1682-9138-11EA-BB37-0242AC130002");
        public static final UUID uuidFour = parseUuid("C9824255-F436-B1AA-A904-03011E105512");
        public static final UUID uuidFive = parseUuid("C982FB64-F436-B1AA-A904-03011E105512");
    }





}
