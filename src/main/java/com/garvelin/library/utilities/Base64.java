package com.garvelin.library.utilities;

/**
 * Base64 text of a byte array, on one line (no wrapping), as the upload endpoints expect.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
