/*
 * Boxes and unboxes byte arrays element by element, keeping order and length; the String overload
 * encodes with the platform default charset first, and unboxing a null element throws
 * NullPointerException.
 */
package com.garvelin.devicesync.util;

public class ByteUtility {

    public static Byte[] toByteArray(String str) {
        return ByteUtility.toByteArray(str.getBytes());
    }

    public static Byte[] toByteArray(byte[] bytes) {

        int index = 0;
        Byte[] newBytes = new Byte[bytes.length];
        for (byte b : bytes) {
            newBytes[index++] = b;
        }

        return newBytes;
    }

    public static byte[] toPrimitiveByteArray(Byte[] bytes) {

        int index = 0;
        byte[] newBytes = new byte[bytes.length];
        for (byte b : bytes) {
            newBytes[index++] = b;
        }

        return newBytes;
    }

}
