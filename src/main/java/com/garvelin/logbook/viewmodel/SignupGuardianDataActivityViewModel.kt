/*
 * Holds the guardian name and email a user types during signup, validates them, and carries them
 * forward by adding them to the launching intent's extras. The hosting activity must assign intent
 * before any other member that reads it is used, since every flag, bundle and country lookup reads
 * from it. activate hands the work to an FtueManager built for the activity, and the trailing
 * lambda it passes sends the user back to the email/password screen with an error flag.
 */
package com.garvelin.logbook.viewmodel

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordDobActivity
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.logbook.utility.ValidationUtil

import flavor.FactoryRegistry

import org.koin.core.component.inject

class SignupGuardianDataActivityViewModel : ViewModel(), AssetsProvider {
    var guardianFirstName: String = ""
    var guardianLastName: String = ""
    var guardianEmail: String = ""
    val isActivationFlow: Boolean
        get() = intent.getBooleanExtra("isActivationFlow", false)
    var networkCallTriggered = false
    lateinit var intent: Intent

    private fun isMobileActivation(): Boolean {
        return intent.getBooleanExtra("isMobileActivation", true)
    }

    /**
     * Names are trimmed so whitespace-only input such as "  " fails, while the email goes to
     * ValidationUtil untrimmed.
     */
    fun areFieldsValid(): Boolean {
        return guardianFirstName.trim().isNotEmpty() && guardianLastName.trim().isNotEmpty() && ValidationUtil.isEmailValid(guardianEmail)
    }

    fun logEnteredParentEmailEvent() {
        if (isActivationFlow) {
            val startTimeStamp = intent.getStringExtra("date")
            EventLogging.logEventAnonymously(EventLoggingConstants.AnalyticsEvent.ACTIVATION_MOBILE_ENTERED_PARENT_EMAIL, EventLoggingConstants.EventProperty.ACTIVATION_START_TIMESTAMP, startTimeStamp)
        }
    }

    fun getBundle(): Bundle {
        // The !! throws if the intent carries no extras; the guardian values overwrite any keys of
        // the same name already in the bundle.
        val b = intent.extras!!
        b.putString("guardianEmail", guardianEmail)
        b.putString("guardianFirstName", guardianFirstName)
        b.putString("guardianLastName", guardianLastName)
        return b
    }

    private fun reopenActivationActivityOnError(activity: LogbookBaseActivity) {
        // isMobileActivation defaults to true, so an intent without that extra picks the
        // date-of-birth variant.
        val activityClass: Class<out Activity> = if (isMobileActivation()) EmailPasswordDobActivity::class.java else EmailPasswordActivity::class.java
        val intent = Intent(activity, activityClass)
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target already in the task,
        // finishing the activities above it, instead of stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtras(activity.intent)
        intent.putExtra("activationError", true)
        activity.startActivity(intent)
    }

    fun getCountryOfResidence(): String? {
        return intent.getStringExtra("countryOfResidence")
    }

    fun activate(activity: LogbookBaseActivity, observer: Observer<Any>) {
        val ftueManager = FactoryRegistry.get(FtueManager::class.java, arrayOf(activity, GKUser.EnrollmentType.NONE))
        ftueManager.activateUser(observer) {
            reopenActivationActivityOnError(activity)
        }
    }

    override val assetsUtil: AssetsUtil by inject()
}
