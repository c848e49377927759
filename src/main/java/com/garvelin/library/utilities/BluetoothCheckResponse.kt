/*
 * Outcome types for the Bluetooth readiness checks, each exposing a success flag. Error and
 * SettingsPage are fixed at false, and the permission outcome also carries the grant map for each
 * permission.
 */
package com.garvelin.library.utilities

interface BluetoothCheckResponse {
    val success: Boolean

    data class BluetoothPermissions(
        override val success: Boolean,
        val permissionsResult: Map<String, Boolean>
    ) : BluetoothCheckResponse

    data object Error : BluetoothCheckResponse {
        override val success: Boolean
            get() = false
    }

    data object SettingsPage : BluetoothCheckResponse {
        override val success: Boolean
            get() = false
    }

    data class EnableBluetooth(
        override val success: Boolean
    ) : BluetoothCheckResponse

    data class NotificationsEnabled(
        override val success: Boolean
    ) : BluetoothCheckResponse
}
