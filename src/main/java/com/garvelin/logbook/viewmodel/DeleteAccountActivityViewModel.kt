/*
 * Sets up support contact details from the stored user's country of residence and reports the
 * outcome of account deletion through action. deactivate calls the server. On success it logs an
 * event, clears all stored data and posts AccountDeleted. On failure it posts DeletionFailed with
 * the error.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.models.Country
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.user.GKDeactivateUserTask
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.DeleteAccountActivityAction
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil

class DeleteAccountActivityViewModel(val context: Context) : ViewModel() {
    val action = MutableLiveData<DeleteAccountActivityAction>()
    val supportEmail: String
    private val supportEmailUri: String
    val contactSupportText: String
    val supportIntent: Intent

    init {
        // The user is read once here, so a later change of residence does not change the support
        // address.
        supportEmail = Country.getSupportEmail(AppPreferences.getGKUser(context).countryOfResidence)
        supportEmailUri = "mailto:$supportEmail"
        contactSupportText = context.getString(R.string.delete_account_support_text, supportEmail)
        // SENDTO with a mailto URI addresses the message to the support email, with a preset
        // subject.
        supportIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(supportEmailUri)).apply {
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.question_about_delete))
        }
    }

    /**
     * VISIBLE only when the residence code is "nor" and provider group sites are non-empty.
     * Because && short-circuits, group sites are only dereferenced for "nor" users.
     */
    fun getNorwayWarningVisibility(): Int {
        val user = AppPreferences.getGKUser(context)
        val groupSites = AppPreferences.getProviderGroupSites(context)
        return when {
            user.countryOfResidence != null
                    && user.countryOfResidence == "nor"
                    && groupSites!!.isNotEmpty() -> View.VISIBLE
            else -> View.GONE
        }
    }

    fun logAccountDeletionDone() {
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_DELETE_ACCOUNT_DONE)
    }

    fun deactivate(account: String) {
        GKDeactivateUserTask(
                RetrofitUtil.createRetrofit(context),
                context,
                account).execute(object : ApiListener<Void?>() {
            override fun onSuccess(v: Void?) {
                EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_DELETE_ACCOUNT_SUCCESS)
                // Local data is cleared before the action is posted, so observers react to
                // AccountDeleted with nothing stored.
                AppPreferences.clearAllData(context)
                action.setValue(DeleteAccountActivityAction.AccountDeleted)
            }

            override fun onError(t: Throwable?) {
                action.setValue(DeleteAccountActivityAction.DeletionFailed(t))
            }
        })
    }
}
