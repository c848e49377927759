/*
 * Drives a parental consent screen. setup reads the partner consent, dialog type and email from
 * the intent extras, fills the title and body text and shows one of two buttons. submitAction
 * queues actions into a buffered channel that one coroutine, started in init, processes in order.
 * A resend action calls the resend API, and success, failure or any other action all end by
 * setting actionTaken to true with RESULT_CANCELED. setup must run before a resend action or
 * isNndemConsent, because both read the lateinit partnerConsent.
 */
package com.garvelin.logbook.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.servertasks.v3.ResendDataSharingGuardianConsentTask
import com.garvelin.library.utilities.isNndemConsent
import com.garvelin.logbook.R
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.model.ConsentActivityType
import com.garvelin.logbook.model.activity.ConsentActivityAction
import com.garvelin.logbook.model.activity.ParentalConsentActivityAction
import com.garvelin.networking.ApiListener
import com.garvelin.util.Logging

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import retrofit2.Response

class ParentalConsentActivityViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    private val resendDataSharingGuardianConsentApi by inject<ResendDataSharingGuardianConsentTask>()

    /**
     * Assigned only in setup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var partnerConsent: PartnerConsent
    /**
     * Set to true when the first resend starts and not cleared in this class, so any later resend
     * action is skipped.
     */
    private var callInProgress: Boolean = false

    /**
     * Signals that the screen has finished and which result code to return.
     */
    data class ActionTaken(val isActionTaken: Boolean, val resultCode: Int)

    /**
     * Both buttons stay GONE until setup makes one of them VISIBLE.
     */
    private val _askForConsentButtonVisibility = MutableStateFlow(View.GONE)
    val askForConsentButtonVisibility: StateFlow<Int> = _askForConsentButtonVisibility
    private val _informationConsentButtonVisibility = MutableStateFlow(View.GONE)
    val informationConsentButtonVisibility: StateFlow<Int> = _informationConsentButtonVisibility
    /**
     * With BUFFERED capacity, send suspends only when the buffer is full, so submitted actions
     * queue up instead of being dropped.
     */
    private val pendingActions = Channel<ConsentActivityAction>(capacity = Channel.BUFFERED)
    private val _actionTaken = MutableStateFlow(ActionTaken(false, Activity.RESULT_CANCELED))
    val actionTaken: StateFlow<ActionTaken> = _actionTaken
    private val _titleText = MutableStateFlow("")
    val titleText: StateFlow<String> = _titleText
    private val _consentText = MutableStateFlow("")
    val consentText: StateFlow<String> = _consentText

    private val logger = Logging.getLoggerForThisClass()

    init {
        // Runs in viewModelScope, so collection stops when the ViewModel is cleared.
        viewModelScope.launch {
            pendingActions.receiveAsFlow().collect { action: ConsentActivityAction ->
                when (action) {
                    ParentalConsentActivityAction.ResendParentalConsent -> {

                        if (callInProgress) {
                            // Returns from this one action only; the collector keeps receiving
                            // later actions.
                            return@collect
                        }
                        callInProgress = true

                        resendDataSharingGuardianConsentApi.execute(
                            partnerConsent.partner,
                            object : ApiListener<Response<Void>?>() {
                                override fun onPreExecute() {
                                    // no-op
                                }
                                override fun onSuccess(result: Response<Void>?) {
                                    // Success and error both report RESULT_CANCELED, so the caller
                                    // gets the same result code either way.
                                    _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED)
                                }
                                override fun onError(throwable: Throwable?) {
                                    _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED)
                                    logger.e(
                                        "Failed resend partner consent email." +
                                                "Dismissed parental consent dialog.",
                                        throwable,
                                    )
                                }
                            },
                        )
                    }
                    else -> _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED)
                }
            }
        }
    }

    fun isNndemConsent(): Boolean = partnerConsent.isNndemConsent()

    fun setup(intent: Intent) {
        // The cast throws if the extra is missing or is not a PartnerConsent.
        partnerConsent = intent.extras?.getSerializable("parentalConsent") as PartnerConsent
        _titleText.value = getApplication<MyApplication>().getString(R.string.parental_consent)
        // Visibility is only ever set to VISIBLE here, so calling setup again with another type
        // leaves the earlier button shown.
        when (intent.extras?.getSerializable("consentDialogType") as ConsentActivityType) {
            ConsentActivityType.ASK_FOR_CONSENT -> {
                _askForConsentButtonVisibility.value = View.VISIBLE
            }
            ConsentActivityType.INFORMATION -> {
                _informationConsentButtonVisibility.value = View.VISIBLE
            }
            else -> Unit
        }
        val email = intent.extras?.getSerializable("email") as String
        // The email extra is formatted into the consent string resource.
        _consentText.value = getApplication<MyApplication>().getString(R.string.parental_consent_text, email)
    }

    /**
     * Launched in a coroutine because send can suspend when the buffer is full; the returned Job
     * is not needed to queue the action.
     */
    fun submitAction(action: ConsentActivityAction) = viewModelScope.launch {
        pendingActions.send(action)
    }
}
