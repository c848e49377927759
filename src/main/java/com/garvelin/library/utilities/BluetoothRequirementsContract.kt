/*
 * Adapts BluetoothCheckRequest to an ActivityResultContract so that one launcher can run any of
 * the checks. createIntent stores the request, and parseResult passes the result back to that same
 * request. If parseResult runs without a stored request, it returns Error. The companion decides
 * which callback to fire before anything is launched: Bluetooth being off is checked first, then
 * missing permissions.
 */
package com.garvelin.library.utilities

import android.content.Context
import android.content.Intent

import com.garvelin.devicesync.ble.BleSyncService

import androidx.activity.result.contract.ActivityResultContract

class BluetoothRequirementsContract : ActivityResultContract<BluetoothCheckRequest, BluetoothCheckResponse>() {
    /**
     * Holds the request last passed to createIntent, only within this contract instance. A new
     * instance has none until createIntent is called.
     */
    private var checkSupport: BluetoothCheckRequest? = null

    override fun createIntent(context: Context, input: BluetoothCheckRequest): Intent {
        checkSupport = input
        return input.createIntent(context)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): BluetoothCheckResponse {
        return checkSupport?.parseResult(resultCode, intent) ?: BluetoothCheckResponse.Error
    }

    companion object {
        fun checkRequirementsFulfilled(
            context: Context,
            onRequestPermissions: () -> Unit,
            onShowSnackbar: (PermissionsUtil.PermissionSnackbarData) -> Unit,
            onNotificationSettings: () -> Unit,
            onAppSettings: () -> Unit,
            onBluetoothFeatureMissing: () -> Unit,
            onRequirementsFulfilled: () -> Unit,
            onPermissionsMissing: () -> Unit
        ) {
            // Bluetooth state is checked before permissions, so with Bluetooth off only
            // onBluetoothFeatureMissing fires, even if permissions are also missing.
            if (shouldAskForBluetoothOn(context)) {
                onBluetoothFeatureMissing()
            } else {
                val permissions = getBluetoothPermissionsNeeded(context)
                if (permissions.isEmpty()) {
                    onRequirementsFulfilled()
                } else {
                    if (!PermissionsUtil.checkPermissions(
                            context,
                            onRequestPermissions,
                            onShowSnackbar,
                            onNotificationSettings,
                            onAppSettings,
                            *permissions
                        )
                    ) {
                        // Fires only when checkPermissions returns false. Which of the other
                        // callbacks run is decided inside checkPermissions.
                        onPermissionsMissing()
                    }
                }
            }
        }

        fun shouldAskForBluetoothOn(context: Context): Boolean {
            // True only when the app may ask to enable Bluetooth and Bluetooth is currently off.
            return PermissionsUtil.canAskForBluetoothEnable(context) && !BleSyncService.isBluetoothOn(context)
        }

        private fun getBluetoothPermissionsNeeded(context: Context): Array<String> {
            return PermissionsUtil.getNotGrantedPermissions(context, PermissionsUtil.getBluetoothSyncPermissions()).toList().toTypedArray()
        }
    }
}
