/*
 * Keeps a registry of device objects and routes connect, close, disconnect and sync calls to the
 * entry matching a guid and a transport kind. connectDevice runs its lookup and creation in a
 * coroutine on mainDispatcher. It reuses a matching entry or builds one through createDevice and
 * adds it to the queue. The other calls look up entries at once on the caller's thread and do
 * nothing when none match. onRemove and stop take entries out of the shared queue.
 */
package com.fensalor.device

import com.fensalor.FensalorLogger
import com.fensalor.ble.FensalorBluetoothDevice
import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.nfc.FensalorNfcDevice
import com.fensalor.usb.FensalorUsbDevice
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A source of logic to manage device connections
 */
class FensalorDeviceConnectionHandler(
    private val mainDispatcher: CoroutineContext,
    ioDispatcher: CoroutineContext,
    private val createDevice: (
        ConnectDeviceType,
        FensalorDeviceConfig
    ) -> FensalorDeviceProtocol
) : FensalorDeviceConnectionProtocol {

    /**
     * SupervisorJob keeps one failing connect coroutine from cancelling the scope and later
     * launches; connectDevice overrides the io dispatcher with mainDispatcher on each launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * A concurrent queue, because connectDevice adds from a coroutine while the other methods read
     * or remove on the caller's thread.
     */
    private val devices = ConcurrentLinkedQueue<FensalorDeviceProtocol>()

    private fun applyOnDevice(
        guid: String,
        transferType: ConnectDeviceTypeTransfer,
        action: FensalorDeviceProtocol.() -> Unit
    ) {
        // When no entry matches, the action is skipped without any signal to the caller.
        getDeviceWithType(guid, transferType)?.let(action)
    }

    private fun getDeviceWithType(
        guid: String,
        transferType: ConnectDeviceTypeTransfer
    ): FensalorDeviceProtocol? {
        // Both guid and transport class must agree: guid "a" with USB does not match a Bluetooth
        // device with guid "a". The first match in queue order is returned.
        return devices.find {
            it.currentDevice.guid == guid
                    && (transferType.isBle() && it.isBle()
                    || transferType.isUsb() && it.isUsb()
                    || transferType.isNfc() && it.isNfc())
        }
    }

    override fun close(guid: String, transferType: ConnectDeviceTypeTransfer) {
        applyOnDevice(guid, transferType) { close() }
    }

    private fun ConnectDeviceTypeTransfer.isBle() = this == ConnectDeviceTypeTransfer.BLE

    private fun ConnectDeviceTypeTransfer.isNfc() = this == ConnectDeviceTypeTransfer.NFC

    private fun ConnectDeviceTypeTransfer.isUsb() = this == ConnectDeviceTypeTransfer.USB

    private fun FensalorDeviceProtocol.isBle() = this is FensalorBluetoothDevice

    private fun FensalorDeviceProtocol.isNfc() = this is FensalorNfcDevice

    private fun FensalorDeviceProtocol.isUsb() = this is FensalorUsbDevice

    override fun connectDevice(
        fensalorDeviceConfig: FensalorDeviceConfig,
        deviceType: ConnectDeviceType
    ) {
        FensalorLogger.d("connection handler connectDevice\nconfig: $fensalorDeviceConfig\ndeviceType: $deviceType")
        scope.launch(mainDispatcher) {
            val previousDevice =
                getDeviceWithType(fensalorDeviceConfig.guid, deviceType.transfer)
            // An existing entry is reconnected as it is; the new config is not applied to it.
            if (previousDevice != null) {
                FensalorLogger.d("connectDevice previous found device\n${previousDevice.currentDevice}\n$previousDevice")
                previousDevice.connect()
            } else {
                val newDevice = createDevice(deviceType, fensalorDeviceConfig)
                FensalorLogger.d("connectDevice create new device\n$fensalorDeviceConfig\n$newDevice")
                // The device is added before connect, so lookups made while it connects can
                // already find it.
                devices.add(newDevice)
                newDevice.connect()
            }
        }
    }

    override fun disconnect(
        guid: String,
        transferType: ConnectDeviceTypeTransfer,
        closeOnDisconnect: Boolean
    ) {
        applyOnDevice(guid, transferType) { disconnect(closeOnDisconnect) }
    }

    override fun isDeviceAdded(guid: String): Boolean {
        // Matches on guid alone, across all transports, unlike getDeviceWithType.
        return devices.any { it.currentDevice.guid == guid }
    }

    override fun manualSync(guid: String, transferType: ConnectDeviceTypeTransfer) {
        applyOnDevice(guid, transferType) { manualSync() }
    }

    override fun onRemove(fensalorDeviceProtocol: FensalorDeviceProtocol) {
        // Entries are matched by guid and fensalorDeviceType, not by instance, and every matching
        // entry is removed.
        val removed = devices.removeIf {
            it.currentDevice.guid == fensalorDeviceProtocol.currentDevice.guid &&
                    it.currentDevice.fensalorDeviceType == fensalorDeviceProtocol.currentDevice.fensalorDeviceType
        }
        if (removed) {
            FensalorLogger.d(
                "Did remove device\n${fensalorDeviceProtocol.currentDevice.guid}\n" +
                        "${fensalorDeviceProtocol.currentDevice.fensalorDeviceType}"
            )
        }
    }

    /**
     * Each device gets disconnect(true); the lambda then returns true, so every entry is also
     * dropped from the queue.
     */
    override fun stop() {
        devices.removeAll {
            it.disconnect(true)
            true
        }
    }
}
