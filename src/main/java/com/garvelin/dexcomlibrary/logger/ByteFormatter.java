/*
 * Formats bytes as uppercase hexadecimal text, two characters per byte, by splitting each byte
 * into high and low nibbles that index the shared digit table.
 */
package com.garvelin.dexcomlibrary.logger;

public final class ByteFormatter {

    private static final char[] HexDigits = "0123456789ABCDEF".toCharArray();

    private ByteFormatter() {
    }

    public static String toHex(byte value) {
        char[] hexChars = new char[2];

        // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as FF instead
        // of indexing the table with a negative number.
        int v = value & 0xFF;

        hexChars[0] = HexDigits[v >>> 4];
        hexChars[1] = HexDigits[v & 0x0F];

        return new String(hexChars);
    }

    public static String toHexWithLength(byte[] byteArray) {
        if (byteArray == null) {
            return "null";
        }
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = HexDigits[v >>> 4];
            hexChars[j * 2 + 1] = HexDigits[v & 0x0F];
        }

        // Prefixes the byte count in brackets, so {0x0A, (byte) 0xFF} gives [2]0AFF and an empty
        // array gives [0].
        return "[" + byteArray.length + "]" + new String(hexChars);
    }
}
