/*
 * Declares the settings and tutorial-text contract for Fensalor-synced devices, plus two
 * SyncDeviceType extensions that build the tutorial text. createTutorialMetaData formats three
 * titles from a brand/model pair and calls createDeviceTutorialDescription, which picks an image
 * and help strings per device type. Only three device types are mapped to descriptions.
 */
package com.garvelin.library.tutorial.repository

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.R
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialDescription
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.device.FensalorConnectionType

/*
* Settings and tutorial metadata for devices synced through Fensalor
* */
interface FensalorTutorialRepository {
    fun isBackgroundSyncSet(): Boolean
    suspend fun setBackgroundSync(isBackgroundSync: Boolean)
    fun supportBackgroundSync(syncDeviceType: SyncDeviceType): Boolean
    suspend fun saveTransferType(connectionType: FensalorConnectionType, guid: String)
    suspend fun clearTransferType(guid: String)
    /**
     * Implementations build the result from the device's brand/model pair through
     * createTutorialMetaData below.
     */
    fun createMetaData(syncDeviceType: SyncDeviceType): DeviceTutorialMetaData
    suspend fun saveSyncTime(syncDeviceType: SyncDeviceType, autoSyncTime: Boolean)
    fun isMeterAutoTimeSet(syncDeviceType: SyncDeviceType): Boolean
    /**
     * Separate from isMeterAutoTimeSet: one reports the stored auto-time choice, the other whether
     * the user should be asked for it.
     */
    fun shouldAskSetMeterTime(syncDeviceType: SyncDeviceType): Boolean
    /**
     * userGuid and currentGoalType may both be null, so implementations must accept a missing user
     * or goal.
     */
    fun markGoalAsComplete(
        syncDeviceType: SyncDeviceType,
        userGuid: String?,
        currentGoalType: GKGoal.GoalType?,
        source: GKGoal.GoalCompletionSource,
    )
}

/**
 * Every help text is built with isHtml = true, so the strings may carry markup.
 */
fun SyncDeviceType.createDeviceTutorialDescription():
        DeviceTutorialDescription =
    when (this) {
        // The BLE variant pairs device-specific manual and pairing instructions with the generic
        // BLE error and scan texts.
        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT -> DeviceTutorialDescription(
            image = gkImageOf(R.drawable.contour_next_one_blue),
            manualPairInstruction = gkTextOf(R.string.meter_cno_ble_manual_sync_instructions, isHtml = true),
            syncPairInstruction = gkTextOf(R.string.meter_cno_ble_pair_instructions, isHtml = true),
            syncErrorHelp = gkTextOf(R.string.generic_ble_sync_error_message, isHtml = true),
            deviceNotFoundErrorHelp = gkTextOf(R.string.generic_ble_scan_error_message, isHtml = true),
        )

        // The USB variant shows the same generic USB pairing text for both manual and sync
        // pairing.
        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE -> DeviceTutorialDescription(
            image = gkImageOf(R.drawable.contour_next_one_blank),
            manualPairInstruction = gkTextOf(R.string.generic_usb_help_pairing_instructions, isHtml = true),
            syncPairInstruction = gkTextOf(R.string.generic_usb_help_pairing_instructions, isHtml = true),
            syncErrorHelp = gkTextOf(R.string.generic_usb_sync_error_message, isHtml = true),
            deviceNotFoundErrorHelp = gkTextOf(R.string.generic_usb_scan_error_message, isHtml = true),
        )

        // Device-specific instructions are combined with the generic BLE sync error and a generic
        // meter-not-found text.
        SyncDeviceType.BEURER_GL49 -> DeviceTutorialDescription(
            image = gkImageOf(R.drawable.beurer_gl_49_large),
            manualPairInstruction = gkTextOf(R.string.meter_beurer_49gl_manual_sync_instructions, isHtml = true),
            syncPairInstruction = gkTextOf(R.string.meter_beurer_49gl_pair_instructions, isHtml = true),
            syncErrorHelp = gkTextOf(R.string.generic_ble_sync_error_message, isHtml = true),
            deviceNotFoundErrorHelp = gkTextOf(R.string.meter_not_found_desc_generic, isHtml = true),
        )

        else -> {
            TODO("$name not supported yet, need to match fensalor device type field")
        }
    }

/**
 * Each title receives brand then model as format arguments, and displayName uses
 * displayNameResourceId with no arguments; the description is rebuilt on every call.
 */
fun SyncDeviceType.createTutorialMetaData(pair: DeviceList.BrandModelPair): DeviceTutorialMetaData =
    DeviceTutorialMetaData(
        pairTitle = gkTextOf(R.string.pair_brand_model, pair.brand, pair.model),
        syncTitle = gkTextOf(R.string.sync_brand_model, pair.brand, pair.model),
        syncingTitle = gkTextOf(R.string.syncing_brand_model, pair.brand, pair.model),
        description = createDeviceTutorialDescription(),
        displayName = gkTextOf(displayNameResourceId)
    )
