/*
 * Builds the ordered list of goals shown to the user from the goal table. refresh drops three goal
 * types and, when any goals remain, appends pending "existing device" goals. filterGoals collapses
 * the glucose-sync and insulin-track goals into at most one each and puts them at the front. It
 * then removes food search where the phone language lacks it and keeps the first goal of each
 * type. getFilteredSyncDeviceGoal chooses which variant to show from completed status and from
 * synced or selected devices, and getGoalFromSyncDeviceType attaches the device.
 */
package com.garvelin.ui.datasource

import android.content.Context

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.utilities.DeviceSyncUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.ui.model.GoalWithRelatedData

class GoalsDataSource {

    /**
     * Replaced whole on each refresh; it stays empty until refresh has run.
     */
    var data: List<GoalWithRelatedData> = emptyList()
        private set

    fun refresh(ctx: Context, databaseHelper: GarvelinDatabaseHelper) {
        val goals = databaseHelper.getGoalDao().queryForAll().filter { goal ->
            goal.type != GKGoal.GoalType.ADD_CLINIC_CONNECTION &&
                    goal.type != GKGoal.GoalType.ADD_APPLE_HEALTH &&
                    goal.type != GKGoal.GoalType.ADD_FITNESS_DEVICE
        }.toMutableList()

        // The two synthetic PENDING goals are added only if the table still has goals after
        // filtering. They are not saved here; they only serve as candidates for the "existing"
        // variants chosen later.
        if (goals.size > 0) {
            val syncGoal = GKGoal()
            syncGoal.type = GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE
            syncGoal.status = GKGoal.GoalStatus.PENDING
            goals.add(syncGoal)

            val trackGoal = GKGoal()
            trackGoal.type = GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN
            trackGoal.status = GKGoal.GoalStatus.PENDING
            goals.add(trackGoal)
        }

        data = filterGoals(ctx, goals)
    }

    private fun filterGoals(ctx: Context, goals: List<GKGoal>): List<GoalWithRelatedData> {
        // Every goal starts as JustGoal; only the chosen sync or track goal may be rebuilt with a
        // device type.
        val goalsWithRelatedData: MutableList<GoalWithRelatedData> = goals.map { goal -> GoalWithRelatedData.JustGoal(goal) }.toMutableList()

        // Handle device goals with multiple instances
        val syncDeviceGoals = goalsWithRelatedData.filter { goalWithData -> goalWithData.goal.type == GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE || goalWithData.goal.type == GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE }
        // All sync variants are taken out so that at most one, chosen below, is put back at index
        // 0.
        goalsWithRelatedData.removeAll(syncDeviceGoals)
        getFilteredSyncDeviceGoal(
            ctx,
            syncDeviceGoals,
            GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE,
            GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE,
            DeviceSyncUtil.GLUCOSE_DEVICE_CATEGORIES
        )?.let { syncDeviceGoal -> goalsWithRelatedData.add(0, syncDeviceGoal) }

        val trackGoals = goalsWithRelatedData.filter { goalWithData -> goalWithData.goal.type == GKGoal.GoalType.TRACK_YOUR_INSULIN || goalWithData.goal.type == GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN }
        goalsWithRelatedData.removeAll(trackGoals)
        getFilteredSyncDeviceGoal(
            ctx,
            trackGoals,
            GKGoal.GoalType.TRACK_YOUR_INSULIN,
            GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN,
            DeviceSyncUtil.INSULIN_DEVICE_CATEGORIES
        )?.let { trackGoal -> goalsWithRelatedData.add(minOf(1, goalsWithRelatedData.size), trackGoal) }

        // Remove food search if not available in current language
        if (!LocaleUtility.phoneLanguageSupportsFoodSearch()) {
            goalsWithRelatedData.removeAll { it.goal.type == GKGoal.GoalType.ADD_FOOD };
        }

        // Filter duplicates
        val goalsAdded: MutableSet<GKGoal.GoalType> = mutableSetOf()
        val filteredGoalsWithData = mutableListOf<GoalWithRelatedData>()
        // The first goal of each type wins and the order is kept.
        goalsWithRelatedData.forEach { goalWithData ->
            val success = goalsAdded.add(goalWithData.goal.type)
            if (success) {
                filteredGoalsWithData.add(goalWithData)
            }
        }
        return filteredGoalsWithData;
    }

    /**
     * Returns the one goal to show for a new/existing type pair. It prefers a completed goal, then
     * a pending goal matched to a device found by the category scans, and otherwise returns null.
     */
    private fun getFilteredSyncDeviceGoal(
        context: Context,
        syncGoals: List<GoalWithRelatedData>,
        newGoalType: GKGoal.GoalType,
        existingGoalType: GKGoal.GoalType,
        categoryList: List<String>
    ): GoalWithRelatedData? {
        if (syncGoals.isNotEmpty()) {
            // && binds tighter than ||, so this reads as (new and completed) or (existing and
            // completed).
            val completedSyncGoal = syncGoals.find { goal ->
                goal.goal.type == newGoalType &&
                        goal.goal.status == GKGoal.GoalStatus.COMPLETED ||
                        goal.goal.type == existingGoalType &&
                        goal.goal.status == GKGoal.GoalStatus.COMPLETED
            }
            if (completedSyncGoal != null) {
                // Uses the same predicate as the find above, so first cannot throw here. The
                // completed goal is returned unchanged, still as a JustGoal.
                return syncGoals.first { goal ->
                    goal.goal.type == newGoalType &&
                            goal.goal.status == GKGoal.GoalStatus.COMPLETED ||
                            goal.goal.type == existingGoalType &&
                            goal.goal.status == GKGoal.GoalStatus.COMPLETED
                }
            }
        }

        // Both maps are keyed by category, and each value's second element is treated as the
        // device type.
        val syncedDevicesByCategory = DeviceSyncUtil.getLatestSyncedDeviceMapByPriority(context, categoryList)
        val featureEntriesByCategory = DeviceSyncUtil.getLatestSelectedDeviceMapByPriority(context, categoryList)

        // Categories are tried in list order. A category with no synced device, or whose device
        // matches no pending goal, falls through to the next one.
        categoryList.forEach { category ->
            val syncedDeviceSyncEntry = syncedDevicesByCategory[category] ?: return@forEach

            val syncedDeviceSyncDeviceType = syncedDeviceSyncEntry.second as SyncDeviceType

            if (syncedDeviceSyncDeviceType.transportType == TransportType.CLOUD) {
                return getGoalFromSyncDeviceType(syncGoals, syncedDeviceSyncDeviceType, newGoalType, existingGoalType) ?: return@forEach
            } else {
                // A selected cloud device takes precedence over the synced non-cloud device
                val cloudDeviceEntry = categoryList.map { category -> featureEntriesByCategory[category] }.find { (it?.second as? SyncDeviceType)?.transportType == TransportType.CLOUD }
                // Example: for a synced USB meter with a cloud device selected in any category,
                // the cloud device is attached instead.
                val syncDeviceType = cloudDeviceEntry?.second as? SyncDeviceType ?: syncedDeviceSyncEntry.second as SyncDeviceType?

                return getGoalFromSyncDeviceType(syncGoals, syncDeviceType, newGoalType, existingGoalType) ?: return@forEach
            }
        }

        // Only prefer cloud device if available, will revert to selected otherwise
        val cloudDeviceEntry = categoryList.map { category -> featureEntriesByCategory[category] }.find { (it?.second as? SyncDeviceType)?.transportType == TransportType.CLOUD }
        // Reached only when no synced device produced a goal; a selected cloud device is tried
        // first.
        if (cloudDeviceEntry != null) {
            getGoalFromSyncDeviceType(syncGoals, cloudDeviceEntry.second as? SyncDeviceType, newGoalType, existingGoalType)?.let { return it }
        }

        // Otherwise iterate until first category entry is found
        categoryList.forEach { category ->
            featureEntriesByCategory[category]?.let { deviceEntry ->
                return getGoalFromSyncDeviceType(syncGoals, deviceEntry.second as SyncDeviceType?, newGoalType, existingGoalType) ?: return@forEach
            }
        }

        // Safety net
        return getGoalFromSyncDeviceType(syncGoals, null, newGoalType, existingGoalType)
    }

    private fun getGoalFromSyncDeviceType(
        syncGoals: List<GoalWithRelatedData>,
        syncDeviceType: SyncDeviceType?,
        newGoalType: GKGoal.GoalType,
        existingGoalType: GKGoal.GoalType
    ): GoalWithRelatedData? {
        // No device, or NO_METER, means the "new device" goal type is searched for; any other
        // device means the "existing" type. Only PENDING goals match.
        val pendingGoal = syncGoals.find { goalWithData ->
            (
                    if (syncDeviceType == null || syncDeviceType == SyncDeviceType.NO_METER) goalWithData.goal.type == newGoalType
                    else goalWithData.goal.type == existingGoalType
                    ) && goalWithData.goal.status == GKGoal.GoalStatus.PENDING
        }
        if (pendingGoal != null) {
            // NO_METER is not null, so it is still attached and yields a GoalWithSyncDeviceType.
            return if (syncDeviceType != null) GoalWithRelatedData.GoalWithSyncDeviceType(pendingGoal.goal, syncDeviceType)
            else GoalWithRelatedData.JustGoal(pendingGoal.goal)
        }
        return null
    }
}
