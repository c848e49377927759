/*
 * Extension helpers that scan a USB interface's endpoints or a device's interfaces by index and
 * return the first match, or null when nothing matches.
 */
package com.fensalor.util

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

fun UsbInterface.getEndpoint(type: Int, direction: Int): UsbEndpoint? {
    // Endpoints are checked from index 0 upward, and only the first one whose type and direction
    // both match is returned.
    val number = (0 until endpointCount).firstOrNull {
        val endpoint = getEndpoint(it)
        endpoint.type == type && endpoint.direction == direction
    }
    return number?.run { getEndpoint(this) }
}

/**
 * Searches the usbDevice argument, not the receiver, for the first interface of class CDC data.
 */
fun UsbDevice.getUsbCdcInterface(usbDevice: UsbDevice): UsbInterface? {
    val cdcIfaceNr = (0 until usbDevice.interfaceCount).firstOrNull {
        val usbIf = usbDevice.getInterface(it)
        usbIf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
    }

    return cdcIfaceNr?.run {
        usbDevice.getInterface(this)
    }
}

fun UsbDevice.getUsbInterface(interfaceClass: Int): UsbInterface? {
    val cdcIfaceNr = (0 until interfaceCount).firstOrNull {
        val usbIf = getInterface(it)
        usbIf.interfaceClass == interfaceClass
    }

    return cdcIfaceNr?.run {
        getInterface(this)
    }
}
