/*
 * Prepares a welcome screen that sends the user to an external web page. The text, button label
 * and URL depend on whether the stored user is from the USA. setup must run first, because it
 * reads the goal extras from the intent and loads the user. The text, button and intent getters
 * read that user, so calling them earlier throws the uninitialized lateinit error.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.util.isFromUsa
import com.garvelin.logbook.R
import app.preferences.AppPreferences
import org.koin.core.component.KoinComponent

class Op5CloudWelcomeActivityViewModel(
    val context: Context,
) : ViewModel(),
    KoinComponent {

    private var goalStartTimestamp: String? = null
    private var goalType: GKGoal.GoalType? = null
    private var goalCompletionSource: GKGoal.GoalCompletionSource? = null
    private lateinit var user: GKUser

    fun setup(intent: Intent) {
        goalStartTimestamp = intent.getStringExtra("goalStartTimestamp")
        // The safe cast leaves goalType null when the extra is missing or has another type.
        goalType = intent.getSerializableExtra("goalType") as? GKGoal.GoalType
        // Any source other than exactly "goal", including a missing extra, counts as
        // auto-complete.
        goalCompletionSource = if (intent.getStringExtra("source") == "goal") {
            GKGoal.GoalCompletionSource.GOAL
        } else {
            GKGoal.GoalCompletionSource.AUTO_COMPLETE
        }
        user = AppPreferences.getGKUser(context)
    }

    fun getLogoDrawable(): Int = R.drawable.op5_cloud_logo

    fun getTitle(): String = context.getString(R.string.omnipod_op5_title)

    fun getText(): String =
        if (user.isFromUsa()) {
            context.getString(R.string.omnipod_op5_instructions)
        } else {
            context.getString(R.string.omnipod_op5_instructions_ous)
        }

    fun getButtonText(): String =
        if (user.isFromUsa()) {
            context.getString(R.string.proceed_to_podder_central)
        } else {
            context.getString(R.string.proceed_to_omnipod)
        }

    fun getOmnipodWebIntent(): Intent {
        val webPage =
            if (user.isFromUsa()) {
                PODDER_CENTRAL_URL
            } else {
                OMNIPOD_URL
            }
        // Building this ACTION_VIEW intent opens nothing on its own; the caller has to start it.
        return Intent(Intent.ACTION_VIEW, Uri.parse(webPage))
    }

    companion object {
        const val OMNIPOD_URL = "https://www.omnipod.com/en-gb/what-is-omnipod/omnipod-5"
        const val PODDER_CENTRAL_URL = "https://insuletid.com/"
    }
}
