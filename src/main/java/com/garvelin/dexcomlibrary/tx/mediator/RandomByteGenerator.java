/*
 * Contract for filling a caller-supplied byte array in place.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

public interface RandomByteGenerator {
    void nextBytes(byte[] buffer);
}
