/*
 * Drives a stepwise Bluetooth setup flow over a caller-owned MutableState. Each check method
 * either launches a BluetoothCheckRequest through the shared activity-result launcher or, when
 * nothing is needed, advances the state with nextCheck. The launcher's result callback sends each
 * response back here through nextCheck, refreshChecks or launchBluetoothPermissionsSettings. The
 * launcher must be assigned before any check runs, and refreshChecks restarts the sequence from
 * Initial.
 */
package com.garvelin.library.tutorial.specification.screen

import android.app.Activity
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import com.garvelin.library.utilities.BluetoothCheckRequest
import com.garvelin.library.utilities.BluetoothCheckResponse
import com.garvelin.library.utilities.BluetoothRequirementsContract
import com.garvelin.library.utilities.PermissionsUtil

/**
 * Writes made by nextCheck and refreshChecks go straight into the MutableState passed in, so any
 * Compose reader of that same state recomposes.
 */
data class BluetoothRequirementsUiState(
    private val _state: MutableState<BluetoothRequirementsState>,
    private val onShowSnackbar: (PermissionsUtil.PermissionSnackbarData) -> Unit
) {
    /**
     * This must be assigned before launch, or any check that launches, is called; otherwise access
     * throws UninitializedPropertyAccessException. rememberBluetoothRequirementsState assigns it
     * only outside inspection mode.
     */
    lateinit var bluetoothPermissionsContract: ManagedActivityResultLauncher<BluetoothCheckRequest, BluetoothCheckResponse>

    val state: BluetoothRequirementsState
        get() = _state.value

    /**
     * This is true only when the state equals AllChecksComplete, and any other state reads as
     * false.
     */
    val isComplete: Boolean
        get() = _state.value == BluetoothRequirementsState.AllChecksComplete

    private fun isNotificationEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * The settings page goes through the same launcher, so its outcome reaches the launcher's
     * result callback like any other check.
     */
    private fun openAppSettings(context: Context) {
        val settings = PermissionsUtil.getAppDetailsSettingsIntent(context)
        launch(
            BluetoothCheckRequest.SettingsPage(
                intent = settings
            )
        )
    }

    private fun openNotificationSettings(context: Context) {
        launch(
            BluetoothCheckRequest.SettingsPage(
                intent = PermissionsUtil.notificationSettingsIntent(context)
            )
        )
    }

    /**
     * The enable-Bluetooth request is launched only when the contract says to ask; otherwise the
     * step is skipped by advancing at once.
     */
    fun checkBluetoothEnabled(context: Context) {
        if (BluetoothRequirementsContract.shouldAskForBluetoothOn(context)) {
            launch(BluetoothCheckRequest.EnableBluetooth)
        } else {
            nextCheck()
        }
    }

    /**
     * The decision is delegated to checkRequirementsFulfilled. A missing Bluetooth feature resets
     * to Initial, while both fulfilled and missing permissions advance to the next step.
     */
    fun checkBluetoothPermissionRequirements(context: Context) {
        BluetoothRequirementsContract.checkRequirementsFulfilled(
            context = context,
            onRequestPermissions = {
                launch(BluetoothCheckRequest.BluetoothPermissionsEnabled())
            },
            onShowSnackbar = onShowSnackbar,
            onNotificationSettings = { openNotificationSettings(context) },
            onAppSettings = { openAppSettings(context) },
            onBluetoothFeatureMissing = {
                refreshChecks()
            },
            onRequirementsFulfilled = {
                nextCheck()
            },
            onPermissionsMissing = {
                nextCheck()
            }
        )
    }

    fun checkNotificationsEnabled(context: Context) {
        if (!isNotificationEnabled(context)) {
            launch(BluetoothCheckRequest.NotificationsEnabled)
        } else {
            nextCheck()
        }
    }

    fun launch(request: BluetoothCheckRequest) {
        bluetoothPermissionsContract.launch(request)
    }

    fun launchBluetoothPermissionsSettings(
        context: Context,
        result: Map<String, Boolean>
    ) {
        // Only the first denied entry is acted on: for {A=true, B=false} it handles B, and an
        // all-granted or empty map does nothing.
        result.entries.firstOrNull { !it.value }?.let { permission ->
            // If the denied permission may still be rationalised, show the snackbar
            if (context !is Activity || ActivityCompat.shouldShowRequestPermissionRationale(context, permission.key)) {
                // A non-Activity context also lands here, because rationale can only be queried on
                // an Activity. The snackbar receives every requested key, not just the denied one.
                onShowSnackbar(
                    PermissionsUtil.createSnackbarPermissionData(
                        context = context,
                        permissions = result.keys.toTypedArray(),
                        onNotificationSettings = {
                            openNotificationSettings(context)
                        },
                        onAppSettings = {
                            openAppSettings(context)
                        },
                        onRequestPermissions = {
                            launch(BluetoothCheckRequest.BluetoothPermissionsEnabled())
                        }
                    )
                )
                // Otherwise open app settings to enable permissions
            } else {
                // This is true when any requested key, granted or denied, is one of the location
                // permissions.
                val hasLocationDenied = result.keys.any { it in PermissionsUtil.getLocationPermissions() }
                PermissionsUtil.showAppSettings(context, hasLocationDenied)
            }
        }
    }

    fun nextCheck() {
        // Inside with, nextCheck resolves to the current state's own transition, so the new value
        // is whatever successor that state yields.
        _state.value = with(_state.value) { nextCheck() }
    }

    /**
     * This resets to Initial whatever step the flow is on.
     */
    fun refreshChecks() {
        _state.value = BluetoothRequirementsState.Initial
    }
}
