/*
 * Declares the raw byte exchange that native code can call: write, read, transceive.
 */
package com.fensalor

internal interface JniNfcExtractorCallbacks {
    fun write(data: ByteArray): Boolean

    fun read(): ByteArray?

    fun transceive(data: ByteArray): ByteArray?
}
