/*
 * Builds sample tutorial UI states for a given device type, one per tutorial step. The steps run
 * from sync time through instructions, searching and syncing to success and two errors. All states
 * share one metadata object. That object is derived from the device type's manufacturer name and
 * unique name: the type is first turned into a brand/model pair, which createTutorialMetaData then
 * converts. Preview providers call createStates with a concrete device type, and a screen preview
 * reuses sampleTutorialMetaData directly.
 */
package com.garvelin.library.tutorial.specification.screen

import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialError
import com.garvelin.library.tutorial.event.TutorialSearchState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.repository.createTutorialMetaData
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * The sequence holds ten states in a fixed order, so preview galleries list the steps in that
 * order. Syncing is shown once, with the literal argument 5. The two Error entries cover
 * GenericError and DeviceNotFound.
 */
internal fun SyncDeviceType.createStates(): Sequence<GenericFensalorTutorialUiState> {
    // The metadata is created once and shared, so every state previews the same device
    // description.
    val tutorialMetaData = sampleTutorialMetaData()
    // The extra Instructions entries show the uploaded device with the background sync options and
    // the manual sync button, once while a manual sync is busy and once when connected. Fields not
    // set keep their defaults.
    return sequenceOf(
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.SyncTime,
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Instructions,
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            deviceUploaded = true,
            tutorialState = TutorialState.Instructions,
            supportsBackgroundSync = true,
            manualSyncState = GenericFensalorTutorialManualSyncState.BusySyncing,
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            deviceUploaded = true,
            tutorialState = TutorialState.Instructions,
            supportsBackgroundSync = true,
            manualSyncState = GenericFensalorTutorialManualSyncState.Connected,
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Searching(TutorialSearchState.Scanning),
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Searching(TutorialSearchState.DisconnectedManualSync),
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Syncing(5),
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Success,
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Error(TutorialError.GenericError),
            deviceMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            tutorialState = TutorialState.Error(TutorialError.DeviceNotFound),
            deviceMetaData = tutorialMetaData
        ),
    )
}

/**
 * The pair is formed from manufacturer.name and uniqueName, the two fields
 * DeviceList.BrandModelPair takes here.
 */
fun SyncDeviceType.sampleBrandModelPair() = DeviceList.BrandModelPair(manufacturer.name, uniqueName)

/**
 * Preview metadata goes through the repository's createTutorialMetaData, so previews show whatever
 * that function derives for this device.
 */
fun SyncDeviceType.sampleTutorialMetaData() = createTutorialMetaData(sampleBrandModelPair())
