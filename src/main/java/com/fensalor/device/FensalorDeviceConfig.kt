/*
 * Holds one device's settings and state, and at construction resolves the device type's
 * specification into one typed field chosen by its connection type. The init block runs on every
 * construction, including copy(), so a mismatched specification fails at once with
 * IllegalStateException. Callers then read the general specification or the typed accessor
 * matching the connection type.
 */
package com.fensalor.device

import com.fensalor.device.specification.FensalorDeviceSpecification
import com.fensalor.device.specification.ble.BluetoothDeviceSpecification
import com.fensalor.device.specification.nfc.NfcDeviceSpecification
import com.fensalor.device.specification.usb.UsbDeviceSpecification

data class FensalorDeviceConfig(
    val guid: String,
    val fensalorDeviceType: FensalorDeviceType,
    val useBackground: Boolean = true,
    val lastReadRecord: Long = 0L,
    val insulinPen: String = UNKNOWN_INSULIN_PEN,
    val medication: String = UNKNOWN_MEDICATION,
    val isBusy: Boolean = false,
    val deviceStatus: FensalorDeviceStatus = FensalorDeviceStatus.Unknown,
    val connectionState: FensalorConnectionState = FensalorConnectionState.NOT_CONNECTED
) {
    // Pick the specification that supports the DeviceType of this FensalorDevice.
    private var _nfcSpecification: NfcDeviceSpecification? = null
    private var _bluetoothSpecification: BluetoothDeviceSpecification? = null
    private var _usbSpecification: UsbDeviceSpecification? = null
     /**
      * Set once in init; for a USB type it is the same object as usbSpecification.
      */
     internal val specification: FensalorDeviceSpecification
    init {
        // Each branch uses a safe cast, so a mismatched specification becomes null and
        // checkNotNull throws instead of a ClassCastException.
        when (fensalorDeviceType.connectionType) {
            FensalorConnectionType.USB -> {
                _usbSpecification = fensalorDeviceType.specification as? UsbDeviceSpecification
                checkNotNull(_usbSpecification) { "Incorrect type for usbSpecification. FensalorDeviceType: $fensalorDeviceType" }
            }
            FensalorConnectionType.BLE -> {
                _bluetoothSpecification = fensalorDeviceType.specification as? BluetoothDeviceSpecification
                checkNotNull(_bluetoothSpecification) { "Incorrect type for bluetoothSpecification. FensalorDeviceType: $fensalorDeviceType" }
            }
            FensalorConnectionType.NFC -> {
                _nfcSpecification = fensalorDeviceType.specification as? NfcDeviceSpecification
                checkNotNull(_nfcSpecification) { "Incorrect type for nfcSpecification. FensalorDeviceType: $fensalorDeviceType" }
            } else -> { }
        }
        // At most one typed field is set, so the chain picks it; for any other connection type all
        // three are null and construction fails here.
        val nullable = _usbSpecification ?: _bluetoothSpecification ?: _nfcSpecification
        specification = checkNotNull(nullable) { "No specification for device: $fensalorDeviceType" }
    }

    /**
     * Throws unless the connection type is BLE; calling it on a USB config raises
     * IllegalStateException.
     */
    internal val bluetoothSpecification: BluetoothDeviceSpecification
        get() = checkNotNull(_bluetoothSpecification) { "Incorrect type for bluetoothSpecification. FensalorDeviceType: $fensalorDeviceType" }

    internal val nfcSpecification: NfcDeviceSpecification
        get() = checkNotNull(_nfcSpecification) { "Incorrect type for nfcSpecification. FensalorDeviceType: $fensalorDeviceType" }

    internal val usbSpecification: UsbDeviceSpecification
        get() = checkNotNull(_usbSpecification) { "Incorrect type for usbSpecification. FensalorDeviceType: $fensalorDeviceType" }

    companion object {
        const val UNKNOWN_INSULIN_PEN = "Unknown"
        const val UNKNOWN_MEDICATION = ""
    }
}
