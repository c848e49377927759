/*
 * Implements FensalorTutorialRepository over static preference and storage helpers bound to one
 * Context. Every suspend write runs inside withContext(ioContext), so callers may invoke it from
 * the main thread, while the reads are plain synchronous calls. setBackgroundSync does more than
 * store a flag: it also notifies the application object and logs an analytics event.
 */
package com.garvelin.library.tutorial.repository

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.device.FensalorConnectionType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

class TutorialRepository(
    private val context: Context,
    private val ioContext: CoroutineContext,
) : FensalorTutorialRepository {

    /**
     * Writing null through the same setter saveTransferType uses removes the stored transfer type
     * for this guid.
     */
    override suspend fun clearTransferType(guid: String) {
        withContext(ioContext) {
            AppPreferences.setMultiDeviceTransferType(context, null, guid)
        }
    }

    /**
     * The brand/model pair is looked up per call and then formatted into the pair, sync and
     * syncing titles.
     */
    override fun createMetaData(syncDeviceType: SyncDeviceType): DeviceTutorialMetaData {
        return syncDeviceType.createTutorialMetaData(
            DeviceListManager.brandModelPairFrom(syncDeviceType, context)
        )
    }

    override fun isBackgroundSyncSet(): Boolean =
        AppPreferences.isBackgroundBleSyncing(context)

    override fun isMeterAutoTimeSet(syncDeviceType: SyncDeviceType): Boolean =
        SyncDeviceStorageManager.shouldAutoSetMeterTime(context, syncDeviceType)

    override fun markGoalAsComplete(
        syncDeviceType: SyncDeviceType,
        userGuid: String?,
        currentGoalType: GKGoal.GoalType?,
        source: GKGoal.GoalCompletionSource,
    ) {
        // The existing flag is true only when a goal type is given and its isExisting is true; a
        // null currentGoalType yields false.
        GoalsUtil.markSyncDeviceGoalAsComplete(
            context,
            syncDeviceType,
            source,
            userGuid,
            currentGoalType?.isExisting == true
        )
    }

    /**
     * autoSyncTime is stored per device type and later read back by isMeterAutoTimeSet.
     */
    override suspend fun saveSyncTime(syncDeviceType: SyncDeviceType, autoSyncTime: Boolean) {
        withContext(ioContext) {
            SyncDeviceStorageManager.addToAutoMeterTimeDevices(context,
                syncDeviceType, autoSyncTime)
        }
    }

    override suspend fun saveTransferType(
        connectionType: FensalorConnectionType,
        guid: String
    ) {
        withContext(ioContext) {
            AppPreferences.setMultiDeviceTransferType(context, connectionType, guid)
        }

    }

    override suspend fun setBackgroundSync(isBackgroundSync: Boolean) {
        withContext(ioContext) {
            AppPreferences.setBackgroundBleSyncing(context, isBackgroundSync)
            // Runs after the preference is saved; if sharedInstance or garvelinApplication is null
            // the notification is skipped, but the event is still logged.
            GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.onChangeBackgroundSyncingState(
                isBackgroundSync
            )
            // The selection is logged as the text "On" or "Off".
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.BLE_FOREGROUND_SERVICE,
                EventLoggingConstants.EventProperty.SELECTION,
                if (isBackgroundSync) "On" else "Off"
            )
        }
    }

    /**
     * The page is offered only to USB devices; usesUsb is evaluated only when storage says the
     * page should show.
     */
    override fun shouldAskSetMeterTime(syncDeviceType: SyncDeviceType): Boolean =
        SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(context, syncDeviceType) &&
                syncDeviceType.usesUsb()

    // Only BLE devices are checked; any other device type is reported as not supporting background sync.
    override fun supportBackgroundSync(syncDeviceType: SyncDeviceType): Boolean =
        BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]?.backgroundSyncable ?: false

}
