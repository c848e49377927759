package com.garvelin.util;

import java.nio.charset.StandardCharsets;

/**
 * Keys the app shares with the outside: the diagnostics file is AES-encrypted for support with
 * DIAGNOSTICS_KEY, and the MeterSync dongle answers an HMAC-SHA1 challenge with
 * MICROCONTROLLER_KEY. Both are placeholders of the right size; the real keys are not part of
 * this source.
 */
public final class GarvelinConstants {

    public static final byte[] DIAGNOSTICS_KEY = "PLACEHOLDER-KEY!".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] MICROCONTROLLER_KEY = "PLACEHOLDER-HMAC-KEY".getBytes(StandardCharsets.US_ASCII);

    private GarvelinConstants() {
    }
}
