/*
 * Holds a GKGoal alone or paired with a SyncDeviceType; each data class overrides goal so it joins
 * equals, hashCode and copy.
 */
package com.garvelin.ui.model

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.syncdevicetypes.SyncDeviceType

sealed class GoalWithRelatedData(open val goal: GKGoal) {
    data class GoalWithSyncDeviceType(override val goal: GKGoal, val syncDeviceType: SyncDeviceType) : GoalWithRelatedData(goal)
    data class JustGoal(override val goal: GKGoal) : GoalWithRelatedData(goal)
}
