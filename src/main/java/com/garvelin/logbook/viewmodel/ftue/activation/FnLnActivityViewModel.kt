/*
 * Starts activation from a unique code taken from an intent. It checks the network, loads the
 * country list once, and posts the code to fetch patient details. Every outcome is reported as an
 * FnLnActivityAction on the action LiveData. A successful lookup fills the name, email, country
 * and uniqueCode fields, which bundle then packs for the next screen together with the start
 * timestamp captured at construction. Creating the view model logs the activation-started event.
 */
package com.garvelin.logbook.viewmodel.ftue.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.models.Country
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.library.servertasks.v3.PostPatientDetailsTaskApi
import com.garvelin.logbook.model.activity.activation.FnLnActivityAction
import com.garvelin.logbook.utility.ActivationUtil
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.networking.ApiListener
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import java.util.Date
import org.koin.core.component.inject

class FnLnActivityViewModel(val context: Context) : ViewModel(), AssetsProvider {
    override val assetsUtil: AssetsUtil by inject()
    private val getCountriesTask: GKGetCountriesTask by inject()
    var firstName: String = ""
    var lastName: String? = ""
    var email: String = ""
    val action = MutableLiveData<FnLnActivityAction>()
    /**
     * Captured once at construction, so every logged event and the bundle's "date" entry carry the
     * same start time.
     */
    val activationStartDate: String = DateUtil.formatDateAsISO8601GmtString(Date())!!
    /**
     * Set only in the success callback of sendUniqueCode, so bundle holds an empty code until the
     * server has accepted one.
     */
    var uniqueCode = ""
        private set
    private val task: PostPatientDetailsTaskApi by inject()
    /**
     * A cached country list; while it is empty, each call to checkCountryAndSendUniqueCode fetches
     * it again.
     */
    private var countries: List<Country> = emptyList()
    var countryOfResidence: String? = null
        private set

    init {
        logEvent(EventLoggingConstants.AnalyticsEvent.ACTIVATION_MOBILE_STARTED_ACTIVATION)
    }

    /**
     * The task takes three callbacks after the code: success, server error and expired code. Each
     * one sets a different action. A null email from the server is stored as an empty string.
     */
    private fun sendUniqueCode(code: String) {
        task.execute(
            code,
            {
                firstName = it.firstName
                lastName = it.lastName
                countryOfResidence = it.countryOfResidence
                email = it.email ?: ""
                uniqueCode = code
                action.value = FnLnActivityAction.PatientDetailsReceived(it.firstName, it.lastName)
            },
            {
                action.value = FnLnActivityAction.ServerError
            },
            {
                action.value = FnLnActivityAction.CodeExpired
            }
        )
    }

    /**
     * Precondition: the intent must carry a "uniqueCode" extra, or the !! throws. Without a
     * network connection nothing is fetched or sent.
     */
    fun checkCountryAndSendUniqueCode(intent: Intent) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            action.value = FnLnActivityAction.NoInternetConnection
            return
        }
        val code = intent.getStringExtra("uniqueCode")!!
        val userDerivedCountry = intent.getStringExtra("countryOfResidence")

        // The countries are fetched only while the cache is empty, and the code is sent only after
        // that fetch completes.
        if (countries.isEmpty()) {
            ActivationUtil.fetchCountriesAndUpdateForUser(
                context,
                userDerivedCountry,
                getCountriesTask,
                object : ApiListener<List<Country>>() {
                    override fun onError(error: Throwable?) {
                        when (error) {
                            // A missing or unrecognised user country does not stop activation, so
                            // the code is still sent. The cache stays empty, so the next call
                            // fetches the countries again.
                            ActivationUtil.UserCountryNotFoundException,
                            ActivationUtil.NoUserCountryProvidedException,
                            -> {
                                sendUniqueCode(code)
                            }
                            else -> {
                                action.value = FnLnActivityAction.ServerError
                            }
                        }
                    }

                    // Caching the result means later calls skip straight to sendUniqueCode.
                    override fun onSuccess(result: List<Country>) {
                        countries = result
                        sendUniqueCode(code)
                    }
                }
            )
        } else {
            sendUniqueCode(code)
        }
    }

    /**
     * Builds a fresh bundle on each read; lastName and countryOfResidence may be null here.
     */
    val bundle: Bundle
        get() = Bundle().apply {
            putString("uniqueCode", uniqueCode)
            putString("firstName", firstName)
            putString("countryOfResidence", countryOfResidence)
            putString("lastName", lastName)
            putString("email", email)
            putString("date", activationStartDate)
        }

    /**
     * Each event carries activationStartDate as its start-timestamp property, so events from one
     * activation can be tied together.
     */
    fun logEvent(event: EventLoggingConstants.AnalyticsEvent) {
        EventLogging.logEventAnonymously(
            event,
            EventLoggingConstants.EventProperty.ACTIVATION_START_TIMESTAMP,
            activationStartDate
        )
    }
}
