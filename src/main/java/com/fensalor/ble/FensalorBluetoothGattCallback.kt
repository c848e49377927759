/*
 * Turns each Android GATT client callback into a BluetoothEvent and pushes it onto one shared flow
 * through tryEmitAndLogOnFailure, so collectors of that flow, rather than callback overrides,
 * react to connection, discovery, read, write, MTU, PHY and RSSI results. The legacy value-less
 * overloads pull the cached value from the characteristic or descriptor, so both callback styles
 * yield the same event types. Raw status, state and bond codes travel unchanged inside the events,
 * and the extension properties at the end turn such codes into log-friendly labels.
 */
package com.fensalor.ble

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.fensalor.event.BluetoothEvent
import com.fensalor.extensions.tryEmitAndLogOnFailure
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Holds no state besides this flow, so anything it learns from the stack reaches the rest of the
 * program only as an emitted event.
 */
class FensalorBluetoothGattCallback(
    private val bluetoothEvents: MutableSharedFlow<BluetoothEvent>
) : BluetoothGattCallback() {

    // Legacy callback: forwards the characteristic's cached value to the overload that receives it directly
    @SuppressLint("NewApi")
    @TargetApi(android.os.Build.VERSION_CODES.S_V2)
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) = onCharacteristicChanged(gatt, characteristic, characteristic.value)

    /**
     * Value-taking read overload: the bytes come straight from the framework parameter, not from
     * the characteristic's cached value.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.CharacteristicRead(characteristic = characteristic, status = status, value = value)
    )

    /**
     * A write result carries no bytes, so the event holds only the characteristic and the status.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.CharacteristicWritten(characteristic, status)
    )

    /**
     * Both codes are passed raw; statusText and stateText below can render them, for example
     * newState STATE_CONNECTED gives "Connected(2)".
     */
    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.ConnectionStateChanged(status, newState)
    )

    // Legacy callback: forwards the descriptor's cached value to the overload that receives it directly
    @SuppressLint("NewApi")
    @TargetApi(android.os.Build.VERSION_CODES.S_V2)
    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) = onDescriptorRead(gatt, descriptor, status, descriptor.value)

    /**
     * Descriptor writes produce DescriptorWritten with the status only.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.DescriptorWritten(descriptor = descriptor, status = status)
    )

    /**
     * The negotiated mtu and its status go out together, so a consumer can check status before
     * using the size.
     */
    override fun onMtuChanged(
        gatt: BluetoothGatt,
        mtu: Int,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.MtuChanged(mtu = mtu, status = status)
    )

    override fun onPhyRead(
        gatt: BluetoothGatt,
        txPhy: Int,
        rxPhy: Int,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.PhyRead(txPhy = txPhy, rxPhy = rxPhy, status = status)
    )

    /**
     * gatt is nullable in this override's signature but is never read here.
     */
    override fun onPhyUpdate(
        gatt: BluetoothGatt?,
        txPhy: Int,
        rxPhy: Int,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.PhyUpdate(txPhy = txPhy, rxPhy = rxPhy, status = status)
    )

    override fun onReadRemoteRssi(
        gatt: BluetoothGatt,
        rssi: Int,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.ReadRemoteRssi(rssi = rssi, status = status)
    )

    /**
     * Only the status survives; the gatt handle is dropped, as in every callback in this class.
     */
    override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.ReliableWriteCompleted(status = status)
    )

    /**
     * ServiceChanged is emitted as a single shared object, since the callback supplies nothing but
     * the gatt handle.
     */
    override fun onServiceChanged(gatt: BluetoothGatt) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.ServiceChanged
    )

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.ServicesDiscovered(status = status)
    )

    /**
     * Target of the legacy onCharacteristicChanged above, so notifications from either overload
     * become CharacteristicChanged.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.CharacteristicChanged(characteristic, value)
    )

    /**
     * Legacy read overload builds the event itself from characteristic.value instead of
     * forwarding, producing the same CharacteristicRead shape as the value-taking overload.
     */
    @SuppressLint("NewApi")
    @TargetApi(android.os.Build.VERSION_CODES.S_V2)
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.CharacteristicRead(
            characteristic = characteristic, status = status, value = characteristic.value
        )
    )

    /**
     * Target of the legacy onDescriptorRead above.
     */
    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
        value: ByteArray
    ) = bluetoothEvents.tryEmitAndLogOnFailure(
        BluetoothEvent.DescriptorRead(descriptor = descriptor, status = status, value = value)
    )
}

/**
 * Label for a GATT status code with the raw number appended, for example 0 gives "GATT Success(0)"
 * and -1 falls to else and gives "Unknown(-1)".
 */
@Suppress("unused")
val Int.statusText: String
    get() = (when (this) {
        BluetoothGatt.GATT_SUCCESS -> "GATT Success"
        BluetoothGatt.GATT_READ_NOT_PERMITTED -> "GATT Read Not Permitted"
        BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "GATT Write Not Permitted"
        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "GATT Insufficient Authentication"
        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "GATT Request Not Supported"
        BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "GATT Insufficient Encryption"
        BluetoothGatt.GATT_INVALID_OFFSET -> "GATT Invalid Offset"
        BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> "GATT Invalid Attribute Length"
        BluetoothGatt.GATT_CONNECTION_CONGESTED -> "GATT Connection Congested"
        BluetoothGatt.GATT_FAILURE -> "GATT Failure"
        else -> "Unknown"
    }) + "($this)"

/**
 * Label for a profile connection state with the raw number appended; unlisted codes give
 * "Unknown(n)".
 */
@Suppress("unused")
val Int.stateText: String
    get() = when (this) {
        BluetoothProfile.STATE_CONNECTING -> "Connecting"
        BluetoothProfile.STATE_CONNECTED -> "Connected"
        BluetoothProfile.STATE_DISCONNECTING -> "Disconnecting"
        BluetoothProfile.STATE_DISCONNECTED -> "Disconnected"
        else -> "Unknown"
    } + "($this)"

/**
 * Label for a device bond state with the raw number appended, for example BOND_BONDED gives
 * "Bonded(12)".
 */
@Suppress("unused")
val Int.bondText: String
    get() = when (this) {
        BluetoothDevice.BOND_NONE -> "None"
        BluetoothDevice.BOND_BONDING -> "Bonding"
        BluetoothDevice.BOND_BONDED -> "Bonded"
        else -> "Unknown"
    } + "($this)"
