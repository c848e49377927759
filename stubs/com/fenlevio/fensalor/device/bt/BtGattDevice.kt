// Stand-in for the partner SDK's BLE device, whose extraction runs in the native library
// (native-lib), which can't be had. It connects and discovers services through the platform GATT
// API; with no native extractor to run, an extraction ends in EXTRACTION_FAILED. Its name and
// service registries are filled by register(), as the native extractors would fill them.
package com.fenlevio.fensalor.device.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.device.DeviceStatus
import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.extractor.ExtractorOptions

@SuppressLint("MissingPermission")
class BtGattDevice(private val context: Context, private val device: BluetoothDevice) {
    private var gatt: BluetoothGatt? = null

    fun connect(): Boolean {
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {})
        return gatt != null
    }

    fun discoverServices(): Boolean = gatt?.discoverServices() == true

    fun startExtraction(callback: DeviceCallback, remainingDevices: Int, options: ExtractorOptions? = null) {
        callback.onStatusUpdated(DeviceStatus.EXTRACTING)
        callback.onErrorOccurred(ErrorCode.EXTRACTION_FAILED)
    }

    fun close() {
        gatt?.close()
        gatt = null
    }

    companion object {
        private val bleNames = mutableSetOf<String>()
        private val serviceUuids = mutableSetOf<String>()

        @JvmStatic
        fun register(namePrefix: String?, serviceUuid: String?) {
            namePrefix?.let { bleNames += it }
            serviceUuid?.let { serviceUuids += it.lowercase() }
        }

        @JvmStatic
        fun hasRegisteredBleName(name: String): Boolean = bleNames.any { name.startsWith(it) }

        @JvmStatic
        fun hasRegisteredUUIDBle(uuid: String): Boolean = uuid.lowercase() in serviceUuids
    }
}
