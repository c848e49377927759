/*
 * Immutable UI state for a device tutorial, built from constructor fields with defaults for
 * everything except syncDeviceType and deviceMetaData. Two values are derived from those fields: a
 * Fensalor device type and an upload guid.
 */
package com.garvelin.library.tutorial

import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddDeviceRequest

data class GenericFensalorTutorialUiState(
    val syncDeviceType: SyncDeviceType,
    val addDeviceRequest: FensalorAddDeviceRequest? = null,
    val guid: String? = null,
    val deviceUploaded: Boolean = false,
    val tutorialState: TutorialState = TutorialState.Instructions,
    val isBackgroundSync: Boolean = false,
    val supportsBackgroundSync: Boolean = false,
    val manualSyncState: GenericFensalorTutorialManualSyncState = GenericFensalorTutorialManualSyncState.Disconnected,
    val snackbarToShow: List<PermissionsUtil.PermissionSnackbarData> = arrayListOf(),
    val deviceMetaData: DeviceTutorialMetaData,
    val isCanceling: Boolean = false,
) {
    /**
     * The getter runs on every read, so an unsupported syncDeviceType (null fensalorDeviceType)
     * throws IllegalArgumentException only when this is read, not at construction.
     */
    val deviceType: FensalorDeviceType
        get() = syncDeviceType.fensalorDeviceType ?: throw IllegalArgumentException("Not supported in Fensalor engine yet")
    /**
     * Set once at construction, so a copy with new fields recomputes it. For example, guid "x"
     * with deviceUploaded false gives null.
     */
    val uploadGuid: String? = if (deviceUploaded) guid else null
}
