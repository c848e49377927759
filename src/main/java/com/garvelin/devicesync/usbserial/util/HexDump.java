/*
 * Turns a byte array into a hex dump string: each 16-byte line opens with a newline and its
 * offset, then two hex digits and a space per byte, then the bytes as characters.
 */
package com.garvelin.devicesync.usbserial.util;

/**
 * Formats bytes for logs: lines of 16 bytes, each with its offset, the hex values and the
 * printable characters.
 */
public class HexDump {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String dumpHexString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int line = 0; line < array.length; line += 16) {
            result.append('\n').append(String.format("0x%08X ", line));
            StringBuilder ascii = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < array.length) {
                    int b = array[i] & 0xFF;
                    result.append(HEX[b >> 4]).append(HEX[b & 0xF]).append(' ');
                    // Only bytes 0x20 to 0x7E appear as themselves; all others show as a dot.
                    ascii.append(b >= ' ' && b <= '~' ? (char) b : '.');
                } else {
                    // Pads a short last line so its character column lines up.
                    result.append("   ");
                }
            }
            result.append(ascii);
        }
        return result.toString();
    }

    private HexDump() {
    }
}
