/*
 * Models each GATT callback as an immutable value so a stream can carry it to a collector. Most
 * cases keep the raw status code. The first two cases add helpers that compare that code with the
 * platform constants. Because the type is sealed, an exhaustive when over it stops compiling until
 * a newly added case is handled.
 */
package com.fensalor.event

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

/**
 * One GATT callback of a connected device, as FensalorBluetoothGattCallback emits it.
 */
sealed interface BluetoothEvent {
    data class ConnectionStateChanged(val status: Int, val newState: Int) : BluetoothEvent {
        /**
         * Status and new state are separate fields, and a callback can pair a success status with
         * a move to disconnected. Check isSuccess and isConnected together.
         */
        val isSuccess: Boolean
            get() = status == BluetoothGatt.GATT_SUCCESS
        val isConnected: Boolean
            get() = newState == BluetoothProfile.STATE_CONNECTED
        /**
         * Only STATE_DISCONNECTED counts. For STATE_CONNECTING or STATE_DISCONNECTING, both
         * isConnected and isDisconnect are false.
         */
        val isDisconnect: Boolean
            get() = newState == BluetoothProfile.STATE_DISCONNECTED
    }

    data class ServicesDiscovered(val status: Int) : BluetoothEvent {
        val isSuccessful: Boolean
            get() = status == BluetoothGatt.GATT_SUCCESS
    }

    /**
     * Because value is a ByteArray, the data class's equals and hashCode compare it by reference.
     * Two events with equal bytes are therefore not equal.
     */
    data class CharacteristicRead(val characteristic: BluetoothGattCharacteristic, val status: Int, val value: ByteArray) : BluetoothEvent

    data class CharacteristicWritten(val characteristic: BluetoothGattCharacteristic, val status: Int) : BluetoothEvent

    data class CharacteristicChanged(val characteristic: BluetoothGattCharacteristic, val value: ByteArray) : BluetoothEvent

    data class DescriptorRead(val descriptor: BluetoothGattDescriptor, val status: Int, val value: ByteArray) : BluetoothEvent

    data class DescriptorWritten(val descriptor: BluetoothGattDescriptor, val status: Int) : BluetoothEvent

    data class MtuChanged(val mtu: Int, val status: Int) : BluetoothEvent

    data class PhyRead(val txPhy: Int, val rxPhy: Int, val status: Int) : BluetoothEvent

    data class PhyUpdate(val txPhy: Int, val rxPhy: Int, val status: Int) : BluetoothEvent

    data class ReadRemoteRssi(val rssi: Int, val status: Int) : BluetoothEvent

    data class ReliableWriteCompleted(val status: Int) : BluetoothEvent

    /**
     * An object, since this callback carries no data; every emission is the same instance.
     */
    object ServiceChanged : BluetoothEvent
}
