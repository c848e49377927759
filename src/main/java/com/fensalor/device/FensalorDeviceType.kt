/*
 * Lists the device types the engine supports and pairs each with its transport and the
 * specification object that reads it. DeviceTypeMapper derives a native extractor name from each
 * constant's name, so these names act as data as well as identifiers.
 */
package com.fensalor.device

import com.fensalor.device.specification.FensalorDeviceSpecification
import com.fensalor.device.specification.ble.DefaultBluetoothSpecification
import com.fensalor.device.specification.ble.SanofiSoloSmartSpecification
import com.fensalor.device.specification.ble.WaveSenseJazzWirelessSpecification
import com.fensalor.device.specification.nfc.NdefSpecification
import com.fensalor.device.specification.usb.BayerUsbSpecification
import com.fensalor.device.specification.usb.DexcomUsbSpecification

/**
 * A device the engine can add: how it connects and the specification that drives it. Stored by
 * name in the device database.
 */
enum class FensalorDeviceType(
    val connectionType: FensalorConnectionType,
    val specification: FensalorDeviceSpecification
) {
    FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE(
        FensalorConnectionType.BLE, DefaultBluetoothSpecification(arrayOf("Contour Next One"))
    ),
    /**
     * The same meter has one constant per transport, so each transport gets its own stored value
     * and its own extractor name. Renaming a constant changes both of them.
     */
    FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_USB(
        FensalorConnectionType.USB, BayerUsbSpecification("Contour Next One", 0x7800)
    ),
    /**
     * Entries written without a constructor call pass one shared specification instance. Any state
     * that instance holds is shared by every device of this type.
     */
    FENSALOR_DEVICE_SANOFI_SOLO_SMART(FensalorConnectionType.BLE, SanofiSoloSmartSpecification),
    FENSALOR_DEVICE_BEURER_GL49(FensalorConnectionType.BLE, DefaultBluetoothSpecification(arrayOf("GL49"))),
    FENSALOR_DEVICE_WAVESENSE_JAZZ_WIRELESS(FensalorConnectionType.BLE, WaveSenseJazzWirelessSpecification),
    FENSALOR_DEVICE_DEXCOM_USB(FensalorConnectionType.USB, DexcomUsbSpecification("Dexcom Receiver")),
    /**
     * Worked example of the derived name: DeviceTypeMapper strips the FENSALOR_DEVICE_ prefix and
     * lowercases the rest, so this constant reads through the extractor "ndef_pen" over
     * ExtractorType.NFC.
     */
    FENSALOR_DEVICE_NDEF_PEN(FensalorConnectionType.NFC, NdefSpecification)
}
