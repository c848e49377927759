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
 * Builds one sample UI state per tutorial stage for this device type, in flow order: sync time,
 * instructions, searching, syncing, success, then errors.
 */
internal fun SyncDeviceType.createStates(): Sequence<GenericFensalorTutorialUiState> {
    // Built once so every state in the sequence shares the same metadata instance.
    val tutorialMetaData = sampleTutorialMetaData()
    // The extra Instructions entries show the quick guide with both search buttons, once while a
    // manual sync is busy and once when connected. Fields not set keep their defaults.
    return sequenceOf(
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.SyncTime,
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Instructions,
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            showQuickGuide = true,
            state = TutorialState.Instructions,
            showStartSearch = true,
            showSearchRepeat = true,
            manualSyncState = GenericFensalorTutorialManualSyncState.BusySyncing,
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            showQuickGuide = true,
            state = TutorialState.Instructions,
            showStartSearch = true,
            showSearchRepeat = true,
            manualSyncState = GenericFensalorTutorialManualSyncState.Connected,
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Searching(TutorialSearchState.Scanning),
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Searching(TutorialSearchState.DisconnectedManualSync),
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Syncing(5),
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Success,
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Error(TutorialError.GenericError),
            deviceTutorialMetaData = tutorialMetaData
        ),
        GenericFensalorTutorialUiState(
            syncDeviceType = this,
            state = TutorialState.Error(TutorialError.DeviceNotFound),
            deviceTutorialMetaData = tutorialMetaData
        ),
    )
}

/**
 * Brand is the manufacturer enum constant's name and model is uniqueName.
 */
fun SyncDeviceType.sampleBrandModelPair() = DeviceList.BrandModelPair(manufacturer.name, uniqueName)

/**
 * Metadata is built with createTutorialMetaData from the repository package.
 */
fun SyncDeviceType.sampleTutorialMetaData() = createTutorialMetaData(sampleBrandModelPair())
