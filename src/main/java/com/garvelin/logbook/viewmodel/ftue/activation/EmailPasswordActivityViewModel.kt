/*
 * Drives an activation screen that starts from a unique code. It checks the network, loads the
 * country list once, then sends the code to fetch patient details that fill its fields. The screen
 * learns each outcome from values posted to action, and an activation failure sets showError to
 * true. Before activation, the collected fields are packed into a Bundle and added to intent, so
 * intent must be assigned before activate runs. After success, the date of birth decides whether
 * the current flow continues or the post-activation onboarding flow starts.
 */
package com.garvelin.logbook.viewmodel.ftue.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.Country
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.library.servertasks.v3.PostPatientDetailsTaskApi
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.onboardingFlowPostActivation
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.model.activity.activation.EmailPasswordActivityAction
import com.garvelin.logbook.utility.ActivationUtil
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.networking.ApiListener
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil

import flavor.FactoryRegistry

import flow.FlowCoordinator

import java.util.Date

import org.koin.core.component.inject

class EmailPasswordActivityViewModel(private val appContext: Context) : ViewModel(), AssetsProvider {

    private val task: PostPatientDetailsTaskApi by inject()
    override val assetsUtil: AssetsUtil by inject()
    private val getCountriesTask: GKGetCountriesTask by inject()

    lateinit var intent: Intent
    /**
     * Captured once, when the view model is built; the !! throws if formatting yields null. The
     * same timestamp goes into every logged event and into the bundle's "date" entry.
     */
    private val registrationStartDate: String = DateUtil.formatDateAsISO8601GmtString(Date())!!
    var uniqueCode: String = ""
        private set
    var firstName = ""
    var lastName: String? = ""
    var countryOfResidence: String? = null
        private set
    var email: String? = ""
    var password = ""
    var hasPatientDetails = false
        private set
    var dob: Date? = null
    var cameBackAfterError = false
    val action = MutableLiveData<Any>()
    val showError = MutableLiveData<Any>()

    private var countries = listOf<Country>()

    init {
        // Logs the registration start as soon as the view model is created.
        logEvent(AnalyticsEvent.ACTIVATION_QR_CODE_STARTED_REGISTRATION)
    }

    fun activate(activity: LogbookBaseActivity, observer: Observer<Any>) {
        // Adds the current field values as extras; throws if intent was never assigned.
        intent.putExtras(getBundle())
        val ftueManager: FtueManager = FactoryRegistry.create(FtueManager::class.java, activity, GKUser.EnrollmentType.NONE)
        // The trailing callback only flags showError; other results go to the observer the caller
        // passed.
        ftueManager.activateUser(observer) {
            showError.value = true
        }
    }

    fun checkCountryAndSendUniqueCode(intent: Intent) {
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            action.value = EmailPasswordActivityAction.NoInternetConnection
            return
        }
        // The code extra is required; if it is missing, !! throws a NullPointerException.
        val code = intent.getStringExtra("uniqueCode")!!
        val countryOfResidence: String? = intent.getStringExtra("countryOfResidence")
        // The countries list is cached after the first successful fetch, so later calls go
        // straight to sending the code.
        if (countries.isEmpty()) {
            ActivationUtil.fetchCountriesAndUpdateForUser(appContext, countryOfResidence, getCountriesTask, object : ApiListener<List<Country>>() {
                override fun onSuccess(result: List<Country>) {
                    countries = result
                    sendUniqueCode(code)
                }

                override fun onError(e: Throwable?) {
                    // A missing or unmatched country does not block activation and the code is
                    // still sent. Any other error is reported as ServerError.
                    if (e == ActivationUtil.UserCountryNotFoundException ||
                            e == ActivationUtil.NoUserCountryProvidedException) {
                        sendUniqueCode(code)
                    } else {
                        action.value = EmailPasswordActivityAction.ServerError
                    }
                }
            })
        } else {
            sendUniqueCode(code)
        }
    }

    private fun sendUniqueCode(code: String) {
        // The callbacks run in this order: details received, server failure, expired code. Only
        // the first changes any field.
        task.execute(code, {
            this.firstName = it.firstName
            this.lastName = it.lastName
            this.countryOfResidence = it.countryOfResidence
            this.email = if (it.email?.contains(FAKE_EMAIL) == true) null else it.email
            this.dob = it.dateOfBirth?.let { dob -> DateUtil.parseDateFromISO8601GmtString(dob) }
            this.uniqueCode = code
            // Set only on success, so it stays false after a failed or expired code.
            this.hasPatientDetails = true
            action.value = EmailPasswordActivityAction.PatientDetailsReceived(this.email)
        }, {
            action.value = EmailPasswordActivityAction.ServerError
        }, {
            action.value = EmailPasswordActivityAction.CodeExpired
        })
    }

    fun getBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("uniqueCode", uniqueCode)
        bundle.putString("firstName", firstName)
        bundle.putString("countryOfResidence", countryOfResidence)
        bundle.putString("lastName", lastName)
        bundle.putString("email", email)
        bundle.putString("password", password)
        // The date of birth is sent without milliseconds, while "date" keeps the full ISO 8601
        // form.
        bundle.putString("dateOfBirth", DateUtil.formatDateAsISO8601GmtNoMsString(dob))
        bundle.putString("date", registrationStartDate)
        return bundle
    }

    /**
     * A null email is checked as an empty string, so the result is whatever the validator returns
     * for empty input.
     */
    fun getFieldsValid() = ValidationUtil.isEmailValid(email ?: "") && ValidationUtil.isPasswordValid(password)
    fun getNeedsSignupConsents(): Boolean = IcpaUtility.isMinor(appContext, dob)

    fun handleActivationSuccess(activity: LogbookBaseActivity) {
        // A user judged to be a minor from dob proceeds within the current flow. Everyone else
        // starts the post-activation onboarding flow.
        if (getNeedsSignupConsents()) {
            FlowCoordinator.proceed(activity)
        } else {
            FlowCoordinator.start(activity.onboardingFlowPostActivation(), activity)
        }
    }

    fun logEvent(event: AnalyticsEvent) {
        // Every event is logged anonymously and tagged with the timestamp taken at construction.
        EventLogging.logEventAnonymously(event, EventProperty.REGISTRATION_START_TIMESTAMP, registrationStartDate)
    }

    companion object {
        // Marks a placeholder address from the server; such an email is not kept.
        const val FAKE_EMAIL = "@kiosk.fake"
    }
}
