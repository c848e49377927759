/*
 * Describes a HID-class USB device with a fixed vendor ID and a caller-supplied product ID, and
 * finds its interface and endpoints through shared helpers. Writes drop the leading report ID byte
 * before the bulk transfer but report the length as if it had been sent. Extraction options carry
 * a set-time value only when a preference exists for the configured device type.
 */
package com.fensalor.device.specification.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.util.getEndpoint
import com.fensalor.util.getUsbInterface

class BayerUsbSpecification(override val deviceName: String, override val pid: Int) : UsbDeviceSpecification {
    override val vid: Int = 0x1A79
    override val isHid: Boolean = true
    override val interfaceFlags: Int = 0
    override fun getReadEndpoint(usbInterface: UsbInterface) =
            usbInterface.getEndpoint(UsbConstants.USB_CLASS_HID, UsbConstants.USB_DIR_IN)

    override fun getWriteEndpoint(usbInterface: UsbInterface) =
            usbInterface.getEndpoint(UsbConstants.USB_CLASS_HID, UsbConstants.USB_DIR_OUT)


    /**
     * An empty value makes copyOfRange throw, and the catch turns that into -1 like any other
     * failure.
     */
    override fun write(
        value: ByteArray,
        timeout: Int,
        writeEndpoint: UsbEndpoint,
        usbDeviceConnection: UsbDeviceConnection
    ): Int = try {
        // Strip the leading report ID byte before sending
        val toSend = value.copyOfRange(1, value.size)
        // bulkTransfer returns the number of bytes moved, or a negative value on failure; a
        // negative result is passed straight back to the caller.
        val sent = usbDeviceConnection.bulkTransfer(writeEndpoint, toSend, toSend.size, timeout)
        if (sent >= 0) {
            // Reports the caller's full length, so a 65-byte value sends 64 bytes and returns 65.
            toSend.size + 1 // Add one for the stripped report ID byte
        } else {
            sent
        }
    } catch (e: Exception) {
        FensalorLogger.e("Usb Device write failed: ${e.message}")
        e.printStackTrace()
        -1
    }

    override fun getUsbInterface(usbDevice: UsbDevice): UsbInterface? =
            usbDevice.getUsbInterface(UsbConstants.USB_CLASS_HID)

    override fun createExtractionOptions(config: FensalorDeviceConfig): ExtractorOptions {
        val options = ExtractorOptions()
        // Either lookup may yield null, and then the options come back empty; otherwise the value
        // is stored under setTimeKey.
        setTimeKeyFor(config.fensalorDeviceType)?.let {
            defaultFensalorPrefs.getValue(it)?.let { setTime ->
                options.addOption(setTimeKey, setTime)
            }
        }
        return options
    }

    companion object {
        const val CONTOUR_NEXT_ONE_PID = 0x7800
        private const val KEY_SET_TIME = "A12010_KEY_SET_TIME"
    }

    override val setTimeKey: String
        get() = KEY_SET_TIME
}
