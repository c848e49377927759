package com.garvelin.dexcomlibrary.tx.ble;

import java.util.UUID;

/**
 * The transmitter's GATT identifiers. Only the advertised 16-bit service (0xFEBC) stands in the
 * code; the CGM service and its four characteristics are device UUIDs that are not in it, so they
 * are placeholders of the same form (any real transmitter needs the true values here).
 */
final class TxUuid {

    static final UUID DexcomAdvertisedUuid = UUID.fromString("0000febc-0000-1000-8000-00805f9b34fb");

    // Placeholders, not the device's values.
    static final UUID DexcomCgmServiceUuid = UUID.fromString("00000000-0000-4000-8000-0000000000c0");
    static final UUID AuthenticationControlPointCharUuid = UUID.fromString("00000000-0000-4000-8000-0000000000c1");
    static final UUID CgmControlPointCharUuid = UUID.fromString("00000000-0000-4000-8000-0000000000c2");
    static final UUID SynchronizationCharUuid = UUID.fromString("00000000-0000-4000-8000-0000000000c3");
    static final UUID ExchangeCharUuid = UUID.fromString("00000000-0000-4000-8000-0000000000c4");

    private static final UUID ClientCharConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private TxUuid() {
    }

    static String getName(final UUID uuid) {
        if (DexcomCgmServiceUuid.equals(uuid)) {
            return "CgmService";
        } else if (AuthenticationControlPointCharUuid.equals(uuid)) {
            return "AuthenticationControlPoint";
        } else if (CgmControlPointCharUuid.equals(uuid)) {
            return "CgmControlPoint";
        } else if (SynchronizationCharUuid.equals(uuid)) {
            return "Synchronization";
        } else if (ExchangeCharUuid.equals(uuid)) {
            return "Exchange";
        } else if (ClientCharConfigUuid.equals(uuid)) {
            return "ClientCharConfig";
        }
        return String.valueOf(uuid);
    }
}
