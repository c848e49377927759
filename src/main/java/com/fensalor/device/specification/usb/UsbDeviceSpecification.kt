/*
 * Describes how one kind of USB device is recognised and talked to. An implementer supplies its
 * name, vendor and product ids, interface flags, and how to find the interface and its read and
 * write endpoints. The interface then gives defaults: id matching, chunked bulk reads, single bulk
 * writes, no extraction options, no HID, no set-time preference key, and empty GUID-change and
 * removal hooks. The read and write helpers take an already opened UsbDeviceConnection and
 * endpoint, so finding and opening them happens before any transfer.
 */
package com.fensalor.device.specification.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType
import com.fensalor.device.specification.FensalorDeviceSpecification
import com.fensalor.di.FensalorKoinComponent
import com.fensalor.di.SharedPrefsQualifier
import com.fensalor.util.preferences.FensalorDevicePreferenceKey
import com.fensalor.util.preferences.FensalorPreferences
import org.koin.core.component.get
import org.koin.core.qualifier.named
import kotlin.math.min

internal interface UsbDeviceSpecification : FensalorDeviceSpecification, FensalorKoinComponent {
    val deviceName: String
    val vid: Int
    val pid: Int

    fun getUsbInterface(usbDevice: UsbDevice): UsbInterface?
    fun getReadEndpoint(usbInterface: UsbInterface): UsbEndpoint?
    fun getWriteEndpoint(usbInterface: UsbInterface): UsbEndpoint?
    val interfaceFlags: Int

    fun createExtractionOptions(config: FensalorDeviceConfig): ExtractorOptions? = null

    val defaultFensalorPrefs: FensalorPreferences
        get() = get<FensalorPreferences>(named(SharedPrefsQualifier.DEFAULT))

    /**
     * Both ids must be equal; a device with the right vendor id but another product id does not
     * match.
     */
    fun match(vid: Int, pid: Int): Boolean = vid == this.vid && pid == this.pid

    override fun onGuidChanged(oldGuid: String, newGuid: String) {}

    override fun removeDevice(guid: String) {}

    val isHid: Boolean
        get() = false

    /**
     * Returns the bytes actually received, which may be fewer than arrayLen; it returns null only
     * when an exception is thrown. With arrayLen 0 the loop never runs and an empty array comes
     * back.
     */
    fun read(timeout: Int, arrayLen: Int, readEndpoint: UsbEndpoint, usbDeviceConnection: UsbDeviceConnection): ByteArray? {
        try {
            val readData = ByteArray(arrayLen)
            var totalSize = 0

            // Read in packet-sized chunks until the buffer is full or a transfer yields nothing
            while (totalSize < arrayLen) {
                // Each request is capped at one packet and at the space left. For example,
                // arrayLen 100 with maxPacketSize 64 asks for 64 bytes and then min(64, 36) = 36.
                val bytesRead = usbDeviceConnection.bulkTransfer(
                    readEndpoint, readData, totalSize,
                    min(readEndpoint.maxPacketSize, arrayLen - totalSize), timeout)
                // A zero or negative result, such as a timeout or failure, ends the read but keeps
                // what was already received.
                if (bytesRead <= 0) break

                totalSize += bytesRead
            }
            // Drops the unfilled tail so the result length equals the bytes received.
            return readData.copyOfRange(0, totalSize)
        } catch (e: Exception) {
            FensalorLogger.e("Usb Device read failed: ${e.message}")
            e.printStackTrace()
        }
        return null
    }

    val setTimeKey: String get() = ""

    fun setTimeKeyFor(fensalorDeviceType: FensalorDeviceType): FensalorDevicePreferenceKey.Guid<Boolean>? {
        // An empty key means no preference at all. Otherwise the key is a Boolean defaulting to
        // false, scoped by the device type's name.
        return if (setTimeKey.isEmpty()) null else FensalorDevicePreferenceKey.Guid(setTimeKey, fensalorDeviceType.name, Boolean::class, false)
    }

    fun write(value: ByteArray, timeout: Int, writeEndpoint: UsbEndpoint, usbDeviceConnection: UsbDeviceConnection): Int {
        return try {
            // Sends the whole array in one call and passes bulkTransfer's result straight through,
            // which is negative when the transfer fails.
            usbDeviceConnection.bulkTransfer(writeEndpoint, value, value.size, timeout)
        } catch (e: Exception) {
            FensalorLogger.e("UsbDeviceSpecification Device write failed: ${e.message}")
            e.printStackTrace()
            return INVALID_WRITE
        }
    }

    companion object {
        /**
         * Returned only when the write throws.
         */
        const val INVALID_WRITE = -1
    }
}
