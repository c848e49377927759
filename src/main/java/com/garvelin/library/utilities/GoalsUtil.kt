/*
 * Creates the fixed set of goals in the database and moves them between pending and completed
 * states. Every completion path ends in markGoalAsCompleted, which finds the first goal row of a
 * type, switches it to completed only once and logs a goal event. markSyncDeviceGoalAsComplete
 * maps a device type to the glucose goal, the insulin goal or both. runGoalMigrationCheck uses it
 * to complete pending device goals from the latest synced or selected devices. A preference flag
 * normally limits that check to one run, and uploader completions are also recorded in app
 * preferences.
 */
package com.garvelin.library.utilities

import android.content.Context
import android.content.Intent
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.eventlogging.EventLogging
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.GKConfig
import java.sql.SQLException

object GoalsUtil {
    @JvmStatic
    fun createPendingGoals(ctx: Context) {
        // With the CRO configuration no goals are created, so markGoalAsCompleted later finds no
        // row and returns without saving or logging.
        if (GKConfig.isCro(ctx)) {
            // Skip goals creation for CRO
            return
        }

        val dbhelper = DatabaseHelper.getHelper(ctx)

        var goal: GKGoal
        // Each of the five goals gets a fresh guid and no explicit status; runGoalMigrationCheck
        // calls this only when the goal table is empty.
        goal = GKGoal()
        goal.guid = DatabaseHelper.getNewGuid()
        goal.type = GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE
        dbhelper.createOrUpdate(goal)

        goal = GKGoal()
        goal.guid = DatabaseHelper.getNewGuid()
        goal.type = GKGoal.GoalType.TRACK_YOUR_INSULIN
        dbhelper.createOrUpdate(goal)

        goal = GKGoal()
        goal.guid = DatabaseHelper.getNewGuid()
        goal.type = GKGoal.GoalType.ADD_FOOD
        dbhelper.createOrUpdate(goal)

        goal = GKGoal()
        goal.guid = DatabaseHelper.getNewGuid()
        goal.type = GKGoal.GoalType.ALL_GOALS_COMPLETED
        dbhelper.createOrUpdate(goal)

        goal = GKGoal()
        goal.guid = DatabaseHelper.getNewGuid()
        goal.type = GKGoal.GoalType.COMPLETE_PATIENT_PROFILE
        dbhelper.createOrUpdate(goal)
    }

    @JvmStatic
    fun markGoalAsCompleteIfFromSyncGoal(ctx: Context, intent: Intent?) {
        // All three extras are optional, and the goal is completed only when both goalSyncType and
        // goalType come back as the expected enum types; otherwise the intent is ignored.
        val goalSyncType = intent?.getSerializableExtra("goalSyncType") as? GKGoal.GoalSyncType
        val goalType = intent?.getSerializableExtra("goalType") as? GKGoal.GoalType
        val goalStartTs = intent?.getStringExtra("goalStartTimestamp")
        if (goalSyncType != null && goalType != null) {
            // The existing-goal flag is taken from the goal type itself rather than from the
            // caller.
            markGoalAsCompleted(
                ctx,
                goalType,
                GKGoal.GoalCompletionSource.GOAL,
                goalStartTs,
                goalType.isExisting
            )
        }
    }

    @JvmStatic
    fun markGoalAsCompleted(
        ctx: Context,
        goalType: GKGoal.GoalType,
        source: GKGoal.GoalCompletionSource,
        startTs: String?,
        isExistingGoal: Boolean
    ) {
        val dbhelper = DatabaseHelper.getHelper(ctx)

        val query = dbhelper.getGoalDao().queryBuilder()

        // Only the first row of this type is considered, and a missing goal is skipped silently.
        val goal = query.where().eq("type", goalType).queryForFirst() as GKGoal?
        if (goal != null && goal.status != GKGoal.GoalStatus.COMPLETED) {
            goal.status = GKGoal.GoalStatus.COMPLETED
            goal.updatedByClient = true
            dbhelper.getGoalDao().createOrUpdate(goal)
            // The event is logged after the save, and only on the pending-to-completed transition.
            EventLogging.logGoalEvent(goalType, source, startTs, isExistingGoal)
        }
    }

    /**
     * Sets the goal back to the pending state.
     * If the goal does not exist it is created.
     */
    @JvmStatic
    @Throws(SQLException::class)
    fun markGoalAsPending(ctx: Context, goalType: GKGoal.GoalType) {
        val dbhelper = DatabaseHelper.getHelper(ctx)
        val query = dbhelper.getGoalDao().queryBuilder()

        var goal = query.where().eq("type", goalType).queryForFirst()
        val goalDao = dbhelper.getGoalDao()
        // An existing goal is flagged updatedByClient while a newly created one is not; both end
        // up pending and are saved through the same createOrUpdate call.
        if (goal != null) {
            goal.status = GKGoal.GoalStatus.PENDING
            goal.updatedByClient = true
        } else {
            goal = GKGoal()
            goal.guid = DatabaseHelper.getNewGuid()
            goal.type = goalType
            goal.status = GKGoal.GoalStatus.PENDING
        }
        goalDao.createOrUpdate(goal)
    }

    @JvmStatic
    fun markSyncDeviceGoalAsComplete(
        ctx: Context,
        syncDeviceType: SyncDeviceType,
        source: GKGoal.GoalCompletionSource,
        startTs: String?, existingGoal: Boolean
    ) {
        // Pens and pumps complete only the insulin goal, uploader and cloud devices are classified
        // by their device list entry, and every other device completes the glucose goal.
        if (syncDeviceType.isInsulinPen || syncDeviceType.isPump) {
            markTrackInsulinAsCompleted(ctx, source, existingGoal, startTs)
        } else if (syncDeviceType.transportType == TransportType.UPLOADER || syncDeviceType.transportType == TransportType.CLOUD) {
            // The entry is looked up by the enum's string form, and no goal is completed if none
            // is found.
            val device = DeviceListManager.getOrEmpty(ctx).getForName(syncDeviceType.toString())
            if (device != null) {
                var goalTypes = ArrayList<GKGoal.GoalType>()
                val hasBothGlucoseAndInsulinTypes = device.hasBothGlucoseAndInsulinTypes()
                // For example, a device with both glucose and insulin types yields both goals,
                // while a device whose primary type is in neither category list yields none.
                if (hasBothGlucoseAndInsulinTypes) {
                    goalTypes.add(GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE)
                    goalTypes.add(GKGoal.GoalType.TRACK_YOUR_INSULIN)
                } else {
                    val primaryType = device.primaryType
                    if (DeviceSyncUtil.GLUCOSE_DEVICE_CATEGORIES.contains(primaryType)) {
                        goalTypes.add(GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE)
                    } else if (DeviceSyncUtil.INSULIN_DEVICE_CATEGORIES.contains(primaryType)) {
                        goalTypes.add(GKGoal.GoalType.TRACK_YOUR_INSULIN)
                    }
                }
                for (goalType in goalTypes) {
                    // For uploaders the goal type name is added to the stored uploader collection
                    // and written back before completion, even if the goal turns out to be
                    // completed already.
                    if (syncDeviceType.transportType == TransportType.UPLOADER) {
                        // save goal for uploader
                        var possibleGoalsCompletedWithUploader = AppPreferences.getGoalsCompletedWithUploader(ctx)
                        possibleGoalsCompletedWithUploader.add(goalType.toString())
                        AppPreferences.setGoalsCompletedWithUploader(ctx, possibleGoalsCompletedWithUploader)
                    }
                    markGoalAsCompleted(ctx, goalType, source, startTs, existingGoal)
                }
            }
        } else {
            markSyncGlucoseDeviceAsCompleted(ctx, source, existingGoal, startTs)
        }
    }

    /**
     * The parameter order differs from markGoalAsCompleted: isExisting comes before startTs here.
     */
    @JvmStatic
    fun markSyncGlucoseDeviceAsCompleted(
        context: Context,
        source: GKGoal.GoalCompletionSource,
        isExisting: Boolean,
        startTs: String?
    ) {
        markGoalAsCompleted(
            context,
            GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE,
            source,
            startTs,
            isExisting
        )
    }

    /**
     * Same reordered parameters as markSyncGlucoseDeviceAsCompleted, fixed to the insulin goal.
     */
    @JvmStatic
    fun markTrackInsulinAsCompleted(
        context: Context,
        source: GKGoal.GoalCompletionSource,
        isExisting: Boolean,
        startTs: String?
    ) {
        markGoalAsCompleted(context, GKGoal.GoalType.TRACK_YOUR_INSULIN, source, startTs, isExisting)
    }

    /**
     * Creates the goals if none exist and, unless already done or forced, completes pending device goals
     * from the latest synced or selected devices.
     */
    fun runGoalMigrationCheck(context: Context, databaseHelper: GarvelinDatabaseHelper, force: Boolean = false) {

        try {
            val goalDao = databaseHelper.getGoalDao()
            // A null DAO makes goals null, and the check then returns before creating or migrating
            // anything.
            val goals: List<GKGoal>? = goalDao?.queryForAll()
            if (goals == null) {
                return
            }

            // Creation runs even when the migration flag is already set, so an emptied table is
            // filled again on the next check.
            if (goals.size == 0) {
                // Goals don't exist yet, create them
                createPendingGoals(context)
            }

            // Passing force bypasses the once-only flag, and at the end it also leaves the flag
            // unchanged.
            if (AppPreferences.isGoalMigrationExecuted(context) && !force) {
                // Goal migration already executed, no need to run again
                return
            }

            // Check set goals to see if any are completed
            val goalDao2 = databaseHelper.getGoalDao()
            // The DAO is queried again so that goals created just above are included; only pending
            // glucose-device and insulin goals are candidates.
            val pendingGoals = goalDao2?.queryForAll()?.filter {
                (it.type == GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE || it.type == GKGoal.GoalType.TRACK_YOUR_INSULIN) && it.status == GKGoal.GoalStatus.PENDING
            }
            pendingGoals?.forEach { goalToCheck ->
                var deviceTypes: List<String>? = null
                when (goalToCheck.type) {
                    GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE -> deviceTypes = DeviceSyncUtil.GLUCOSE_DEVICE_CATEGORIES
                    GKGoal.GoalType.TRACK_YOUR_INSULIN -> deviceTypes = DeviceSyncUtil.INSULIN_DEVICE_CATEGORIES
                    else -> {}
                }
                if (deviceTypes != null) {
                    // We only need the current device
                    val latestSynced = DeviceSyncUtil.getLatestSyncedDeviceMapByPriority(context, deviceTypes)
                    val latestSelected = DeviceSyncUtil.getLatestSelectedDeviceMapByPriority(context, deviceTypes)
                    // For each category a synced device takes precedence, and the selected device
                    // is consulted only when there is none; return@forEach moves on to the next
                    // category, not the next goal.
                    deviceTypes.forEach { type ->
                        val latestSyncedDevice = latestSynced[type]
                        if (latestSyncedDevice != null) {
                            val currentDeviceType = latestSyncedDevice.second
                            // If the current device is migrated to cloud sync, check to see if the device is imported in the latest device request
                            // if the device isn't imported yet, import the device
                            val cloudDeviceType: SyncDeviceType? = when (currentDeviceType) {
                                SyncDeviceType.DEXCOM_G6, SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER -> {
                                    DeviceListManager.getAvailableDexcomCloudSyncDeviceType(context)
                                }
                                SyncDeviceType.ONETOUCH_VERIO_REFLECT, SyncDeviceType.VERIO_FLEX -> {
                                    DeviceListManager.getAvailableOneTouchCloudSyncDeviceType(context)
                                }
                                SyncDeviceType.INSULET_DASH -> {
                                    // Currently only cloud sync device type for an insulet dash is omnipod dash cloud
                                    SyncDeviceType.OMNIPOD_DASH_CLOUD
                                }
                                else -> null
                            }
                            // When a cloud replacement exists, the goal is not completed here; the
                            // cloud device is requested only if it is not yet among the stored
                            // devices.
                            if (cloudDeviceType != null) {
                                if (SyncDeviceStorageManager.getAllDevices(context).firstOrNull { it == cloudDeviceType } == null) {
                                    // Cloud device not imported yet, request it
                                    val devices = arrayOf(cloudDeviceType.toString())
                                    val deviceIntent = Intent()
                                    deviceIntent.putExtra("deviceList", devices)
                                    // The request carries a single device name under the
                                    // deviceList extra, the same shape as a device list intent.
                                    DeviceSyncUtil.processRequestedDevices(context, deviceIntent, true)
                                }
                                return@forEach
                            }
                            // We have the current device synced, complete the goal
                            checkAndCompleteGoalForSyncDeviceType(context, currentDeviceType, goalToCheck,
                                GKGoal.GoalCompletionSource.MIGRATION
                            )
                            return@forEach
                        }
                        // The device is selected, complete the goal
                        latestSelected[type]?.let {
                            // A selected device must pass the same connection or pairing check as
                            // a synced one before the goal completes.
                            checkAndCompleteGoalForSyncDeviceType(context, it.second, goalToCheck,
                                GKGoal.GoalCompletionSource.MIGRATION
                            )
                        }
                    }
                }
            }

            // The flag is set only after the loop finishes without throwing; an exception skips
            // it, so the migration runs again on the next call.
            if (!force) {
                // Everything ran, mark this as done
                AppPreferences.setGoalMigrationExecuted(context, true)
            }
        } catch (e: Exception) {
            // Any failure, SQL errors included, is printed and swallowed, and callers get no
            // signal.
            e.printStackTrace()
        }
    }

    private fun checkAndCompleteGoalForSyncDeviceType(context: Context, currentDeviceType: SyncDeviceType, goalToCheck: GKGoal, goalCompletionSource: GKGoal.GoalCompletionSource) {
        // Only cloud and Bluetooth devices can complete a goal here, and other transports such as
        // uploader do nothing. The goal to complete is chosen from the device type by
        // markSyncDeviceGoalAsComplete.
        if (currentDeviceType.transportType == TransportType.CLOUD) {
            if (CloudConnectionUtil.getConnectivityStatus(context, currentDeviceType) == ConnectedStatus.CONNECTED) {
                // The device is connected, mark goal as complete
                markSyncDeviceGoalAsComplete(context, currentDeviceType, goalCompletionSource, null, false)
            }
        } else if (currentDeviceType.transportType == TransportType.BLUETOOTH) {
            if (BlePairingUtility.isBleSyncDeviceTypePaired(context, currentDeviceType)) {
                // The device is paired, mark goal as complete
                markSyncDeviceGoalAsComplete(context, currentDeviceType, goalCompletionSource, null, false)
            }
        }
    }
}
