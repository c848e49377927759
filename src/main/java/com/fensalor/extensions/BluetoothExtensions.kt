/*
 * Low-level Android Bluetooth helpers: opening a GATT connection with an auto-connect check,
 * testing characteristic properties, turning notifications on or off through a configuration
 * descriptor, and writing characteristics and descriptors with either the API 33 status-code calls
 * or the older deprecated calls that set the value first. setConfigDescriptor picks its value from
 * supportsNotify and supportsIndicate, which both rest on supportsType, and then passes it to
 * compatWriteDescriptor. compatWriteCharacteristic takes its write type from gattWriteType. Byte
 * helpers turn arrays into little-endian numbers, hex text and Base64 strings. None of the helpers
 * keeps state; each works only on its receiver and arguments.
 */
package com.fensalor.extensions

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Base64
import com.fensalor.FensalorLogger
import com.fensalor.ble.FensalorGattThreading
import timber.log.Timber
import java.util.UUID

/**
 * Byte 0 is the least significant, so [0x01, 0x02] gives 0x0201 = 513. Each byte is masked with
 * 0xFF so that negative bytes don't sign-extend. An empty array yields 0 and null yields null.
 */
internal fun ByteArray?.toLongLittleEndian(): Long? = when {
    this != null -> foldIndexed(0L) { idx, acc, byteVal ->
        acc or ((byteVal.toLong() and 0xFFL) shl (8 * idx))
    }
    // no data
    else -> null
}

/**
 * Calls the removeBond method by reflection. Any failure, including the method being absent, is
 * logged and swallowed rather than thrown.
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.unbind() {
    try {
        this.javaClass.getMethod("removeBond").invoke(this)
        Timber.d("Removed bonding for device: $name")
    } catch (e: Exception) {
        Timber.e("Error removing bonding for device: $name")
        e.printStackTrace()
    }
}

/**
 * True when the device's type is known or when it is already bonded; only then may connectGatt
 * pass autoConnect through.
 */
@SuppressLint("InlinedApi")
internal fun BluetoothDevice.isAutoConnectable(): Boolean {
    // Auto connect is possible for devices of a known type or for bonded devices.
    return type != BluetoothDevice.DEVICE_TYPE_UNKNOWN || bondState == BluetoothDevice.BOND_BONDED
}

/**
 * Auto-connect is used only when it is requested and isAutoConnectable allows it. On API 26+
 * threading must be the Handler variant, because the cast is unconditional and that handler
 * receives the callbacks. A null BluetoothGatt from the platform throws at the !!.
 */
@SuppressLint("InlinedApi")
internal fun BluetoothDevice.connectGatt(
    context: Context,
    threading: FensalorGattThreading,
    autoConnectRequest: Boolean,
    bluetoothGattCallback: BluetoothGattCallback
): BluetoothGatt {
    val autoConnectable = isAutoConnectable()
    FensalorLogger.i(
        "connectGatt() $address\n" +
        "auto connect possible: $autoConnectable\n" +
        "autoConnectRequest: $autoConnectRequest"
    )
    val autoConnect = autoConnectRequest && autoConnectable

    val gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        connectGatt(
            context,
            autoConnect,
            bluetoothGattCallback,
            BluetoothDevice.TRANSPORT_LE,
            BluetoothDevice.PHY_LE_1M,
            (threading as FensalorGattThreading.Handler).handler
        )
    } else {
        connectGatt(
            context,
            autoConnect,
            bluetoothGattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
    }!!

    return gatt
}

/**
 * Malformed text makes UUID.fromString throw IllegalArgumentException.
 */
internal fun String.toCharacteristicUuid(): UUID = UUID.fromString(lowercase())

internal fun BluetoothAdapter.removeBondedDeviceWithAddress(address: String) {
    // getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC form.
    // Any error from unbind is logged, not thrown.
    val device = getRemoteDevice(address)
    device?.unbind()
}

@get:SuppressLint("MissingPermission")
internal val BluetoothGattCharacteristic.supportsIndicate: Boolean
    get() = supportsType(BluetoothGattCharacteristic.PROPERTY_INDICATE)

@get:SuppressLint("MissingPermission")
internal val BluetoothGattCharacteristic.supportsNotify: Boolean
    get() = supportsType(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

@get:SuppressLint("MissingPermission")
internal val BluetoothGattCharacteristic.writeable: Boolean
    get() = supportsType(BluetoothGattCharacteristic.PROPERTY_WRITE)

@get:SuppressLint("MissingPermission")
internal val BluetoothGattCharacteristic.readable: Boolean
    get() = supportsType(BluetoothGattCharacteristic.PROPERTY_READ)

/**
 * The named infix and binds tighter than !=, so this reads (properties and propertyType) != 0;
 * properties 0x12 with PROPERTY_NOTIFY 0x10 gives 0x10, so true.
 */
internal fun BluetoothGattCharacteristic.supportsType(propertyType: Int): Boolean = properties and propertyType != 0

@SuppressLint("InlinedApi")
internal fun BluetoothGatt.setConfigDescriptor(
    descriptorIdentifier: UUID,
    characteristic: BluetoothGattCharacteristic,
    enable: Boolean
): Boolean {
    // Stays false when the descriptor is missing, when the characteristic supports neither notify
    // nor indicate, or when the write is not accepted.
    var result = false
    val configDescriptor = characteristic.getDescriptor(descriptorIdentifier)
    if (configDescriptor != null) {
        result = when {
            // Disabling writes one value for both notify and indicate, but only when one of them
            // is supported.
            !enable -> {
                if (characteristic.supportsNotify || characteristic.supportsIndicate) {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                } else {
                    null
                }
            }

            // prefer notify over indicate
            characteristic.supportsNotify -> {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }

            characteristic.supportsIndicate -> {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }

            else -> {
                null
            }
        }?.let { compatWriteDescriptor(configDescriptor, it) } ?: false
    } else {
        Timber.w("Characteristic is missing config descriptor.")
    }
    return result
}

/**
 * Null prints as just "0x". Each byte becomes two lower-case hex digits, with negatives shown
 * unsigned, so [10, -1] gives "0x0aff".
 */
internal fun ByteArray?.printReadableByteArray(): String = "0x" + (this ?: byteArrayOf()).joinToString("") {
    String.format(
        "%02x",
        it
    )
}

/**
 * Characteristics without PROPERTY_WRITE fall back to no-response writes, whether or not they
 * declare write-without-response.
 */
internal fun BluetoothGattCharacteristic.gattWriteType(): Int {
    return if (supportsType(BluetoothGattCharacteristic.PROPERTY_WRITE)) {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    } else {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    }
}

@SuppressLint("InlinedApi")
internal fun BluetoothGatt.compatWriteCharacteristic(
    characteristic: BluetoothGattCharacteristic,
    byteArray: ByteArray,
): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // API 33+
    val result = writeCharacteristic(
        characteristic, byteArray, characteristic.gattWriteType()
    )
    // The API 33 call returns a status code rather than a boolean, so success means matching
    // GATT_SUCCESS.
    result == BluetoothGatt.GATT_SUCCESS
} else {
    // Before API 33 the value and the write type are stored on the characteristic object, and the
    // deprecated call sends what that object holds, so both assignments must come before the
    // write.
    @Suppress("DEPRECATION") characteristic.value = byteArray
    @Suppress("DEPRECATION") characteristic.writeType = characteristic.gattWriteType()
    @Suppress("DEPRECATION") writeCharacteristic(
        characteristic
    )
}

@SuppressLint("InlinedApi")
internal fun BluetoothGatt.compatWriteDescriptor(
    descriptor: BluetoothGattDescriptor,
    byteArray: ByteArray,
): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // API 33+
    val result = writeDescriptor(descriptor, byteArray)
    result == BluetoothGatt.GATT_SUCCESS
} else {
    // The deprecated writeDescriptor sends the value the descriptor holds, so it is set first.
    @Suppress("DEPRECATION") descriptor.value = byteArray
    @Suppress("DEPRECATION") writeDescriptor(
        descriptor
    )
}

internal fun Context.isBluetoothEnabled(): Boolean {
    // Returns false when the device has no Bluetooth adapter, as well as when the adapter is
    // switched off.
    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled
}

@SuppressLint("InlinedApi")
internal fun BluetoothManager.isDeviceConnected(bluetoothDevice: BluetoothDevice): Boolean {
    // Checks only the GATT profile's connection state.
    return getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
}

/**
 * Base64.DEFAULT wraps long output and ends it with a line break; toDecodedByteArray decodes with
 * the same flag.
 */
internal fun ByteArray.toEncodedString(): String = Base64.encodeToString(this, Base64.DEFAULT)

/**
 * Null passes through as null. Invalid Base64 makes decode throw IllegalArgumentException.
 */
internal fun String?.toDecodedByteArray(): ByteArray? = if (this != null) Base64.decode(this, Base64.DEFAULT) else null
