/*
 * Holds the email, password and date of birth entered during activation, validates them, and
 * merges them into the incoming intent's extras before asking an FtueManager to activate the user.
 * The lateinit intent must be assigned before bundle, containsGuardianData, countryOfResidence,
 * activate or logRegisteredProfileEvent is used. The callback passed to activateUser sets
 * showError to true so that an observer can show an error.
 */
package com.garvelin.logbook.viewmodel.ftue.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.util.DateUtil
import flavor.FactoryRegistry
import java.util.Date
import org.koin.core.component.inject

class EmailPasswordDobActivityViewModel(
    val appContext: Context,
) : ViewModel(), AssetsProvider {
    override val assetsUtil: AssetsUtil by inject()
    lateinit var intent: Intent
    var dob: Date? = null
    var email: String = ""
    var password: String = ""

    val showError = MutableLiveData<Boolean>()
    var cameBackAfterError = false

    /**
     * Each read writes the current field values over the intent's extras and returns that bundle;
     * it throws if the intent carries no extras.
     */
    val bundle: Bundle
        get() = intent.extras!!.apply {
            putString("email", email)
            putString("password", password)
            putString("dateOfBirth", DateUtil.formatDateAsISO8601GmtNoMsString(dob))
            putString("countryOfResidence", countryOfResidence)
        }

    /**
     * Holds the guardianEmail extra itself, or null when the incoming extras have no such key.
     */
    val containsGuardianData: String?
        get() = intent.extras!!.getString("guardianEmail", null)

    val countryOfResidence: String?
        get() = intent.getStringExtra("countryOfResidence")

    fun activate(activity: LogbookBaseActivity, observer: Observer<Any>) {
        // Pushes the latest field values into the intent so the activation below sees what the
        // user typed.
        intent.putExtras(bundle)

        val ftueManager = FactoryRegistry.get(
            FtueManager::class.java,
            activity,
            GKUser.EnrollmentType.NONE
        )
        // The lambda is the second callback for activateUser; it only flags showError, and the
        // observer receives the other results.
        ftueManager.activateUser(observer) {
            showError.value = true
        }
    }

    fun logRegisteredProfileEvent() {
        // The "date" extra is the activation start timestamp that FnLnActivityViewModel's bundle
        // puts under the same key, so both events report one start time.
        val startDate = intent.getStringExtra("date")
        EventLogging.logEventAnonymously(
            EventLoggingConstants.AnalyticsEvent.ACTIVATION_MOBILE_REGISTERED_PROFILE,
            EventLoggingConstants.EventProperty.ACTIVATION_START_TIMESTAMP,
            startDate
        )
    }

    /**
     * True only when the email and password both pass ValidationUtil and a date of birth has been
     * chosen.
     */
    fun getFieldsValid(): Boolean = ValidationUtil.isEmailValid(email) && ValidationUtil.isPasswordValid(password) && dob != null

    /**
     * Recomputed on each read from the current dob, so it follows later edits to the date.
     */
    val needsSignupConsents: Boolean
        get() = IcpaUtility.isMinor(appContext, dob)
}
