/*
 * Backs the screen shown after a cloud connection succeeds. setUp reads the cloud type and goal
 * details from the intent, resolves the connection, and then marks the device's sync goal
 * complete. Calling setUp again repeats that marking. text and iconUrl read the resolved
 * connection, so they need setUp to run first.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

import java.io.Serializable

class CloudConnectionSuccessActivityViewModel(
    private val context: Context,
) : ViewModel() {
    lateinit var cloudType: String
    lateinit var syncDeviceType: SyncDeviceType
    lateinit var cloudConnection: CloudConnection
    private var goalStartTimestamp: String? = null
    private var goalType: GKGoal.GoalType? = null
    private var goalCompletionSource: GKGoal.GoalCompletionSource? = null

    fun setUp(intent: Intent) {
        cloudType = intent.getStringExtra("cloudType").toString()
        goalStartTimestamp = intent.getStringExtra("goalStartTimestamp")

        val serializableExtra: Serializable? = intent.getSerializableExtra("goalType")
        // A missing extra, or one of another type, leaves goalType null instead of failing the
        // cast.
        goalType = serializableExtra as? GKGoal.GoalType

        val source = intent.getStringExtra("source")
        // Any source other than "goal", including none, counts as auto-complete.
        goalCompletionSource =
            if (source == "goal") GKGoal.GoalCompletionSource.GOAL else GKGoal.GoalCompletionSource.AUTO_COMPLETE

        syncDeviceType = DeviceListManager.getByName(context, cloudType)
        cloudConnection = DeviceListManager.getCloudConnection(context, syncDeviceType)!!

        // goalCompletionSource is always assigned just above, so its !! cannot throw. A null
        // goalType passes false for the existing flag.
        GoalsUtil.markSyncDeviceGoalAsComplete(
            context,
            syncDeviceType,
            goalCompletionSource!!,
            goalStartTimestamp,
            goalType?.isExisting == true,
        )
    }

    val title: String
        get() = context.getString(R.string.cloud_success_title)

    val text: String
        get() = cloudConnection.successText

    val iconUrl: String
        get() = cloudConnection.iconUrl
}
