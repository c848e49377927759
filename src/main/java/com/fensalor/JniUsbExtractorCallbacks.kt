/*
 * Declares the serial-line calls native code makes on a USB device: line setup, timed reads and
 * writes, and starting an extraction.
 */
package com.fensalor

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions

internal interface JniUsbExtractorCallbacks {
    /**
     * Returns an Int status code whose values are defined by the implementation.
     */
    fun ttySetup(baudRate: Int, charLen: Int, parity: Int, stopBit: Int, handshake: Int): Int

    // read and write method
    fun write(value: ByteArray, timeout: Int): Int
    fun read(timeout: Int, arrayLen: Int): ByteArray?
    fun startExtraction(
        usbCallback: DeviceCallback,
        timeout: Int,
        endPoint: Int,
        productId: Int,
        usbPath: String,
        isBootLoaderMode: Boolean,
        extractorOptions: ExtractorOptions?
    )
}
