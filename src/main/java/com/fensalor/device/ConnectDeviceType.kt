/*
 * Describes a device to connect to by link kind, pairing the platform device handle with a
 * transfer value. The interface is sealed, so a when expression can cover all three variants.
 */
package com.fensalor.device

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice
import android.nfc.Tag

sealed interface ConnectDeviceType {

    val transfer: ConnectDeviceTypeTransfer

    data class Bluetooth(
        override val transfer: ConnectDeviceTypeTransfer = ConnectDeviceTypeTransfer.BLE,
        val bluetoothDevice: BluetoothDevice
    ) : ConnectDeviceType

    data class Nfc(
        override val transfer: ConnectDeviceTypeTransfer = ConnectDeviceTypeTransfer.NFC,
        val tag: Tag
    ) : ConnectDeviceType {

        companion object {

            /**
             * Technology class names as they appear in Tag.techList, which tagTech matches
             * against.
             */
            const val NFCV = "android.nfc.tech.NfcV"
            const val NFCF = "android.nfc.tech.NfcF"
        }
    }

    data class Usb(
        override val transfer: ConnectDeviceTypeTransfer = ConnectDeviceTypeTransfer.USB,
        val usbDevice: UsbDevice
    ) : ConnectDeviceType
}
