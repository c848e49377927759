/*
 * Describes a CDC-data USB device with fixed vendor and product IDs. Writes use endpoint 0 and
 * reads use endpoint 1 of its first CDC data interface, and reads get ten times the requested
 * timeout.
 */
package com.fensalor.device.specification.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

class DexcomUsbSpecification(override val deviceName: String) : UsbDeviceSpecification {

    override val vid: Int = 0x22A3
    override val pid: Int = 0x47
    override val interfaceFlags = 1

    override fun getReadEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
        return usbInterface.getEndpoint(1)
    }

    override fun getWriteEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
        return usbInterface.getEndpoint(0)
    }

    override fun getUsbInterface(usbDevice: UsbDevice): UsbInterface? {
        // Picks the lowest-numbered interface whose class is CDC data; the result is null when
        // there is none.
        val interfaceNo: Int? =
            (0 until usbDevice.interfaceCount)
                .find { usbDevice.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        interfaceNo?.let {
            return usbDevice.getInterface(interfaceNo)
        }
        return null
    }

    companion object {
        private const val READ_TIMEOUT_MULTIPLIER = 10
    }

    /**
     * A 100 ms timeout becomes 1000 ms before the call goes to the interface's default read.
     */
    override fun read(timeout: Int, arrayLen: Int, readEndpoint: UsbEndpoint, usbDeviceConnection: UsbDeviceConnection) =
        super.read(
            timeout * READ_TIMEOUT_MULTIPLIER,
            arrayLen,
            readEndpoint,
            usbDeviceConnection
        )
}
