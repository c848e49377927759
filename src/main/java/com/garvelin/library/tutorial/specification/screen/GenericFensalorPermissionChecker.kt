/*
 * Runs a Bluetooth readiness check one step at a time from a composable: the current state picks
 * which check to call with the current context, and each change of that state starts the matching
 * step.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import com.garvelin.util.MockUtil

@Composable
fun FensalorBluetoothPermissionChecker(
    bluetoothState: BluetoothRequirementsUiState
) {
    val isInspectionMode = LocalInspectionMode.current

    // Skipped under tests and in inspection mode, so previews never run the device checks.
    if (!MockUtil.isRunningTest() && !isInspectionMode) {
        val context = LocalContext.current

        // Keyed on the state, so a new value cancels the running block and starts the check for
        // that value.
        LaunchedEffect(key1 = bluetoothState.state) {
            when (bluetoothState.state) {
                BluetoothRequirementsState.Initial -> bluetoothState.nextCheck()
                BluetoothRequirementsState.CheckBluetooth -> bluetoothState.checkBluetoothEnabled(
                    context
                )

                BluetoothRequirementsState.CheckNotifications -> bluetoothState.checkNotificationsEnabled(
                    context
                )

                BluetoothRequirementsState.CheckPermissions -> {
                    bluetoothState.checkBluetoothPermissionRequirements(context)
                }

                BluetoothRequirementsState.AllChecksComplete -> {/** Do nothing **/ }
            }
        }
    }
}
