package com.garvelin.util;

/**
 * A command or frame that can be written to a device as raw bytes.
 */
public interface ByteConvertible {

    byte[] getBytes();
}
