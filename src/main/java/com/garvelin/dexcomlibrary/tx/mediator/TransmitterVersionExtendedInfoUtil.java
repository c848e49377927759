/*
 * Checks feature bit 0x02 of the stored transmitter info. The && means it reads the info only when
 * details are available.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

public final class TransmitterVersionExtendedInfoUtil {

    private TransmitterVersionExtendedInfoUtil() {
    }

    public static boolean isPredictiveEgvSupported(final ConnectData clientData) {
        return clientData.isTransmitterInfoDetailsAvailable()
                && ((clientData.getTransmitterInfo().getFeatureFlags() & 0x02) != 0);
    }
}
