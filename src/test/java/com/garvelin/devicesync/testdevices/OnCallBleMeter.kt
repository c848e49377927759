package com.garvelin.devicesync.testdevices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Test equipment: a blood glucose meter on BLE behind a serial service (the ON_CALL_EXPRESS_MOBILE
 * kind). It takes GATT connections through the platform's Bluetooth stack, offers one write/notify
 * characteristic and answers each request frame (`&D`, command, space, data, 0x06, CRC-16/MODBUS
 * in decimal, CR) with a frame of its own data and a space, in 20-byte notifications: meter id
 * (B), clock (j, C) and its log (Z: the count, then each record after a 0x1E).
 */
class OnCallBleMeter(
    address: String,
    /** (time as MMddyyHHmm in GMT, mg/dL) */
    private val readings: List<Pair<String, Int>>,
    private val serialNumber: String = "OC12345678",
    private val clock: String = "150102130400"
) {
    private val main = Handler(Looper.getMainLooper())

    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(::connected)
    }

    private fun connected(gatt: BluetoothGatt) {
        val stack = shadowOf(gatt)
        val app = stack.gattCallback
        val serial = BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
        serial.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        stack.addDiscoverableService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(serial) })
        // The stack confirms each write to the app; the meter then reads the request and notifies its answer.
        stack.setGattCallback(object : BluetoothGattCallback() {
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val request = c.value
                app.onCharacteristicWrite(g, c, status)
                val answer = answer(request) ?: return
                main.post { answer.toList().chunked(20).forEach { c.value = it.toByteArray(); app.onCharacteristicChanged(g, c) } }
            }
        })
        main.post { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun answer(request: ByteArray): ByteArray? = when (request[2].toInt().toChar()) {
        'B' -> frame('B', serialNumber)
        'j', 'C' -> frame(request[2].toInt().toChar(), clock)
        'Z' -> frame('Z', "${readings.size} " + readings.joinToString("") { (time, mgdl) -> "\u001E$time $mgdl 0 0 0 0" } + "\u001E")
        else -> null
    }

    private fun frame(command: Char, data: String): ByteArray {
        val body = "&D$command $data ".toByteArray(Charsets.US_ASCII)
        var crc = 0xFFFF
        for (b in body) {
            crc = crc xor b.toInt()
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return body + 0x06.toByte() + "$crc\r".toByteArray(Charsets.US_ASCII)
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("11223344-5566-7788-99aa-bbccddeeff00")
        val CHARACTERISTIC: UUID = UUID.fromString("00004a5b-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
