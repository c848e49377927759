/*
 * Defines the Bluetooth-readiness requests that can be launched for a result. Each one builds its
 * own launch Intent and turns the returned result code into a BluetoothCheckResponse. The
 * permission request runs the AndroidX RequestMultiplePermissions contract, asking only for
 * Bluetooth sync permissions that are not yet granted. The settings-page, notification and
 * enable-Bluetooth requests only wrap an Intent and read the result code.
 */
package com.garvelin.library.utilities

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions

interface BluetoothCheckRequest {
    fun createIntent(context: Context): Intent
    fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse

    class BluetoothPermissionsEnabled : BluetoothCheckRequest {
        private val permissionContract = RequestMultiplePermissions()

        override fun createIntent(context: Context): Intent {
            return permissionContract.createIntent(context, PermissionsUtil.getNotGrantedPermissions(context, PermissionsUtil.getBluetoothSyncPermissions()).toList().toTypedArray())
        }

        override fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse {
            val result = permissionContract.parseResult(resultCode, intent)
            // An empty map, as RequestMultiplePermissions returns on cancellation, counts as not
            // granted. Without the isNotEmpty check, all on an empty map would report success.
            val everyPermissionGranted = result.isNotEmpty() && result.values.all { it }
            return BluetoothCheckResponse.BluetoothPermissions(everyPermissionGranted, result)
        }
    }
    data class SettingsPage(private val intent: Intent) : BluetoothCheckRequest {
        override fun createIntent(context: Context): Intent {
            return intent
        }

        /**
         * The result code is ignored, so returning from a settings page always yields
         * SettingsPage, whose success is false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse {
            return BluetoothCheckResponse.SettingsPage
        }
    }
    data object NotificationsEnabled : BluetoothCheckRequest {
        override fun createIntent(context: Context): Intent {
            return PermissionsUtil.notificationSettingsIntent(context)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse {
            // Success means only that the notification settings screen returned RESULT_OK.
            return BluetoothCheckResponse.NotificationsEnabled(resultCode == Activity.RESULT_OK)
        }
    }
    data object EnableBluetooth : BluetoothCheckRequest {
        override fun createIntent(context: Context): Intent {
            return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse {
            // RESULT_OK from the system enable prompt means the user agreed to turn Bluetooth on.
            return BluetoothCheckResponse.EnableBluetooth(resultCode == Activity.RESULT_OK)
        }
    }
}
