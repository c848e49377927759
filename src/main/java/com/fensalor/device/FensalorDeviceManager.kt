/*
 * Routes device requests to a Bluetooth, USB or NFC handler, chosen by request subclass for adds
 * and by the device type's connection type for removals and operations. Each add, remove and
 * operation call is launched on a private coroutine scope, so it returns at once while the handler
 * runs on the supplied dispatcher.
 */
package com.fensalor.device

import com.fensalor.ble.BluetoothDeviceHandler
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorAddNfcDeviceRequest
import com.fensalor.event.FensalorAddUsbDeviceRequest
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.nfc.NfcDeviceHandler
import com.fensalor.usb.UsbDeviceHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FensalorDeviceManager(
    private val bluetoothDeviceHandler: BluetoothDeviceHandler,
    private val usbDeviceHandler: UsbDeviceHandler,
    private val nfcDeviceHandler: NfcDeviceHandler,
    ioDispatcher: CoroutineContext
) : FensalorDeviceManagerProtocol {

    /**
     * The scope has its own Job on the injected context, and all three request methods launch into
     * it.
     */
    private val scope = CoroutineScope(Job() + ioDispatcher)

    /**
     * Only the Bluetooth handler is started; the USB and NFC handlers are not started here.
     */
    override fun start() {
        bluetoothDeviceHandler.start()
    }

    override fun addDevice(addRequest: FensalorAddDeviceRequest) {
        scope.launch {
            // Dispatch uses the request's runtime subclass, not a device type, and each of the
            // three subclasses goes to its own transport's handler.
            when (addRequest) {
                is FensalorAddBluetoothDeviceRequest -> bluetoothDeviceHandler.addDevice(addRequest)
                is FensalorAddUsbDeviceRequest -> usbDeviceHandler.addDevice(addRequest)
                is FensalorAddNfcDeviceRequest -> nfcDeviceHandler.addDevice(addRequest)
            }
        }
    }

    override fun removeDevice(guid: String, type: FensalorDeviceType) {
        scope.launch {
            // A connection type other than BLE, USB or NFC matches else, so the removal does
            // nothing.
            when (type.connectionType) {
                FensalorConnectionType.BLE -> bluetoothDeviceHandler.removeDevice(guid, type)
                FensalorConnectionType.USB -> usbDeviceHandler.removeDevice(guid, type)
                FensalorConnectionType.NFC -> nfcDeviceHandler.removeDevice(guid, type)
                else -> Unit
            }
        }
    }

    override fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        scope.launch {
            // The routing key comes from the request's config; for example, a config whose device
            // type has connectionType USB goes to the USB handler.
            val connectionType = operationRequest.config.fensalorDeviceType.connectionType
            when (connectionType) {
                FensalorConnectionType.BLE ->
                    bluetoothDeviceHandler.deviceOperation(operationRequest)
                FensalorConnectionType.USB -> usbDeviceHandler.deviceOperation(operationRequest)
                FensalorConnectionType.NFC -> nfcDeviceHandler.deviceOperation(operationRequest)
                else -> Unit
            }
        }
    }
}
