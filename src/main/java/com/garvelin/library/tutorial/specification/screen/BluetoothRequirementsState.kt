package com.garvelin.library.tutorial.specification.screen

/**
 * State machine for checking various bluetooth requirements.
 * Use the [nextCheck] function to get the next state in the sequence.
 *
 * The [BluetoothRequirementsState] has 5 states:
 * - [Initial] - The initial state of the bluetooth requirements check. Moves to the [CheckBluetooth] state.
 * - [CheckBluetooth] - Moves to the [CheckPermissions] state.
 * - [CheckPermissions] - Moves to the [CheckNotifications] state.
 * - [CheckNotifications] - Moves to the [AllChecksComplete] state.
 * - [AllChecksComplete] - All requirements are met; this state stays as it is.
 * ```
 * Initial -> CheckBluetooth -> CheckPermissions -> CheckNotifications -> AllChecksComplete
 * ```
 * So, call the [nextCheck] function on the return value of the [nextCheck] function
 * to move to the next check.
 */
sealed interface BluetoothRequirementsState {

    object Initial : BluetoothRequirementsState
    object CheckBluetooth : BluetoothRequirementsState
    object CheckPermissions : BluetoothRequirementsState
    object CheckNotifications : BluetoothRequirementsState
    object AllChecksComplete : BluetoothRequirementsState

    /**
     * Declared as a member extension, so it can only be called where a BluetoothRequirementsState
     * is the dispatch receiver, such as inside with(state).
     */
    fun BluetoothRequirementsState.nextCheck(): BluetoothRequirementsState = when (this) {
        // The when has no else branch, so adding a state stops compilation until its transition is
        // added here.
        Initial -> CheckBluetooth
        CheckBluetooth -> CheckPermissions
        CheckPermissions -> CheckNotifications
        CheckNotifications -> AllChecksComplete
        AllChecksComplete -> AllChecksComplete // terminal state
    }
}
