/*
 * Refreshes the connectivity status and dose data of Fensalor pen entries in the sync device list,
 * then pushes the whole list to the activity. Each entry is resolved by its guid through
 * fensalorDeviceManager, and the rebuilt entry replaces the one at the index it arrived with.
 */
package com.garvelin.logbook.viewmodel.sync

import com.garvelin.library.models.SyncDeviceConnectivityData
import com.garvelin.library.utilities.getConnectivityStatus
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem
import com.garvelin.logbook.model.activity.sync.SyncSplashActivityActions
import com.garvelin.logbook.viewmodel.send

/**
 * Overwrites each Fensalor entry at its original index, so finalList must already hold every index
 * and other entries keep their positions.
 */
internal suspend fun SyncSplashViewModel.fetchFensalorDeviceData(
    fensalorDevices: List<IndexedValue<SyncDeviceAdapterListItem.DeviceView>>,
    finalList: MutableList<SyncDeviceAdapterListItem.DeviceView>
) {
    for (indexedDevice in fensalorDevices) {
        val device = indexedDevice.value
        // Entries with a null guid, or whose guid the manager does not resolve, are skipped and
        // keep what finalList already holds.
        device.device.storedSyncDeviceType.guid?.let { deviceId ->
            val config = fensalorDeviceManager.getDevice(deviceId) ?: return@let
            val status = config.getConnectivityStatus()
            val doseData = insulinDoseRepository.getFensalorDeviceData(config)
            // Only connectedStatus and fensalorDeviceData change; the existing connectivityLabel
            // is carried over unchanged.
            finalList[indexedDevice.index] = device.copy(
                connectivityData = SyncDeviceConnectivityData(
                    connectedStatus = status,
                    connectivityLabel = device.connectivityData.connectivityLabel
                ),
                fensalorDeviceData = doseData
            )
        }
    }
    // Sent once after the loop, even when no entry was updated.
    action.send(SyncSplashActivityActions.UpdateList(finalList))
}
