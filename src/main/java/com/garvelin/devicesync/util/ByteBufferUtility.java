/*
 * Copies a ByteBuffer from position zero up to its limit into a new heap buffer of equal capacity,
 * flipped for reading; the original is left rewound.
 */
package com.garvelin.devicesync.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtility {

    public static ByteBuffer clone(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        ((Buffer) original).rewind();//copy from the beginning
        clone.put(original);
        ((Buffer) original).rewind();
        ((Buffer) clone).flip();
        return clone;
    }
}
