package com.garvelin.library.tutorial.event

import com.garvelin.library.utilities.PermissionsUtil

/**
 * What the user asks for on a tutorial screen; GenericFensalorTutorialActivity hands each one to
 * the view model.
 */
sealed interface TutorialAction {
    data object Cancel : TutorialAction
    data object TryAgain : TutorialAction
    data object AddBluetoothDevice : TutorialAction
    data object AddUsbDevice : TutorialAction
    data object Done : TutorialAction
    data object BackgroundSyncToggle : TutorialAction
    data object Instructions : TutorialAction
    data object ManualSync : TutorialAction
    data class ShowSnackar(val permissionSnackbarData: PermissionsUtil.PermissionSnackbarData) : TutorialAction
    data class SyncTime(val autoSyncTime: Boolean) : TutorialAction
}
