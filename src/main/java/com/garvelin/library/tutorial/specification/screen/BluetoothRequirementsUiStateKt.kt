/*
 * Builds a BluetoothRequirementsUiState for a composable and wires it to an activity-result
 * launcher that uses BluetoothRequirementsContract. Both the MutableState and the UI-state object
 * are remembered across recompositions. The launcher's result callback feeds each response back
 * into that object to advance, reset or handle denied permissions. In preview the launcher is
 * never assigned.
 */
@file:JvmName("BluetoothRequirementsUiStateKt")

package com.garvelin.library.tutorial.specification.screen

import android.content.Context

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

import com.garvelin.library.utilities.BluetoothCheckResponse
import com.garvelin.library.utilities.BluetoothRequirementsContract
import com.garvelin.library.utilities.PermissionsUtil

@Composable
public fun rememberBluetoothRequirementsState(
    onShowSnackbar: (PermissionsUtil.PermissionSnackbarData) -> Unit
): BluetoothRequirementsUiState {
    // This context is captured by the result callback for the rationale checks and the settings
    // intents.
    val context: Context = LocalContext.current
    val stepMutable: MutableState<BluetoothRequirementsState> =
        androidx.compose.runtime.remember {
            mutableStateOf<BluetoothRequirementsState>(BluetoothRequirementsState.Initial)
        }
    // The object is remembered without keys, so the onShowSnackbar from the first composition
    // stays in use even if later recompositions pass a different lambda.
    val state: BluetoothRequirementsUiState =
        androidx.compose.runtime.remember {
            BluetoothRequirementsUiState(
                _state = stepMutable,
                onShowSnackbar = onShowSnackbar
            )
        }

    // If not in preview
    if (!LocalInspectionMode.current) {
        // Contract for enabling Bluetooth and BT permissions
        state.bluetoothPermissionsContract = rememberLauncherForActivityResult(
            contract = BluetoothRequirementsContract(),
            onResult = { response ->
                when {
                    // Proceed to the next step on successful check
                    response.success -> state.nextCheck()

                    // If permissions were denied, point the user to where they can be granted
                    response is BluetoothCheckResponse.BluetoothPermissions -> {
                        // If permissions are not granted
                        if (!response.success) {
                            // Only failed permission responses reach here, and the
                            // permission-to-granted map decides between the snackbar and app
                            // settings.
                            state.launchBluetoothPermissionsSettings(
                                context = context,
                                result = response.permissionsResult
                            )
                        }
                    }

                    // Otherwise refresh checks on failure
                    else -> state.refreshChecks()
                }
            }
        )
    }

    // In inspection mode the returned object has no launcher, so its launching methods must not be
    // called there.
    return state
}
