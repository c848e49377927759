/*
 * Backs a screen where the user submits a free-text comment about a device. It exposes the
 * character-count text, allows submitting once at least one character is entered, and sets a
 * LiveData flag to true when the server task reports success. It also reads sync-goal extras from
 * the launching intent, either to mark the goal complete or to check whether the goal is for an
 * insulin device.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.servertasks.PostDesiredDeviceTask
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener

class DeviceNotFoundActivityViewModel(
    val context: Context,
) : ViewModel() {
    val desiredDeviceSubmitted: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Fills the resource string with the current count and the fixed limit, for example 12 and
     * 140.
     */
    fun getCharacterCountText(count: Int): String =
        context.getString(R.string.characters_count, count, MAX_LENGTH)

    fun handleGoalCompletion(intent: Intent?) {
        GoalsUtil.markGoalAsCompleteIfFromSyncGoal(context, intent)
    }

    fun shouldProceedWithGoalFlow(intent: Intent?): Boolean {
        // If the extra is missing, the cast gives null, and the when below maps that to false.
        val syncType = intent?.getSerializableExtra("goalSyncType") as GKGoal.GoalSyncType?
        return when (syncType) {
            GKGoal.GoalSyncType.SYNC_INSULIN_DEVICE -> true
            else -> false
        }
    }

    fun submitDesiredDevice(comment: String) {
        PostDesiredDeviceTask(context).execute(
            object : ApiListener<Void?>() {
                override fun onSuccess(v: Void?) {
                    // The flag is set only here, so observers get true on success and no value
                    // otherwise.
                    desiredDeviceSubmitted.value = true
                }

                override fun onError(throwable: Throwable?) {
                }

                override fun onPreExecute() {
                }
            },
            comment,
        )
    }

    fun canSubmit(count: Int): Boolean = count > 0

    companion object {
        const val MAX_LENGTH = 140
    }
}
