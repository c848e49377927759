/*
 * Collects and checks a guardian's name and email for a minor's signup, then adds them to the
 * extras of the launching intent to pass along. The intent field must be set before getBundle,
 * isActivationFlow or the logging call are used. In the activation flow, entering the parent email
 * is logged anonymously with the flow's start timestamp.
 */
package com.garvelin.logbook.viewmodel

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.logbook.utility.ValidationUtil
import org.koin.core.component.inject

class SignupConsentsActivityViewModel : ViewModel(), AssetsProvider {

    override val assetsUtil: AssetsUtil by inject()

    lateinit var intent: Intent

    var guardianFirstName: String = ""
    var guardianLastName: String = ""
    var guardianEmail: String = ""


    /**
     * Both names must be non-blank after trimming, and the email must pass ValidationUtil.
     */
    fun areFieldsValid() =
        guardianFirstName.trim().isNotEmpty() && guardianLastName.trim().isNotEmpty() && ValidationUtil.isEmailValid(
            guardianEmail
        )

    /**
     * This needs an intent that has extras, because the !! throws otherwise; the return inside
     * apply exits getBundle with the updated bundle.
     */
    fun getBundle(): Bundle {

        intent.extras!!.apply {
            putString("guardianEmail", guardianEmail)
            putString("guardianFirstName", guardianFirstName)
            putString("guardianLastName", guardianLastName)

            return this
        }
    }

    fun isActivationFlow() = intent.getBooleanExtra("isActivationFlow", false)

    fun logEnteredParentEmailEvent() {

        // Logs only in the activation flow; the timestamp comes from the date extra and may be
        // null.
        if (isActivationFlow()) {
                EventLogging.logEventAnonymously(
                    EventLoggingConstants.AnalyticsEvent.ACTIVATION_MOBILE_ENTERED_PARENT_EMAIL,
                    EventLoggingConstants.EventProperty.ACTIVATION_START_TIMESTAMP,
                    intent.getStringExtra("date")
                )
        }
    }

}
