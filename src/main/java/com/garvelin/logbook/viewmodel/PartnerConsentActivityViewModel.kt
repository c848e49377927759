/*
 * Drives a partner consent screen. setup reads the consent and the screen type from the launching
 * Intent, picks the title text and finds the content URL. For an Nndem consent with no content
 * location, it first creates the consent on the server to get one. The user's choices go through
 * submitAction into a channel that the collector in init handles in order. Agree and disagree
 * store the choice on the server, sync consents, then publish an ActionTaken result that tells the
 * screen to finish. setup must run before any agree or disagree action, because those read
 * partnerConsent.
 */
package com.garvelin.logbook.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.receiveAsFlow
import com.garvelin.data.models.PartnerConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.isNndemConsent
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.R
import com.garvelin.logbook.model.ConsentActivityType
import com.garvelin.logbook.model.activity.ConsentActivityAction
import com.garvelin.logbook.model.activity.PartnerConsentActivityAction
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.Logging
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PartnerConsentActivityViewModel(application: Application) :
    AndroidViewModel(application), KoinComponent {

    private val partnerConsentApi: PartnerConsentsApi by inject()

    /**
     * Set just before the first update request. While it is true, later agree or disagree actions
     * are dropped without a request, which stops double taps from sending two choices.
     */
    private var callInProgress = false
    var isHediaFlow = false

    internal lateinit var partnerConsent: PartnerConsent

    private val _consentActivityType = MutableStateFlow<ConsentActivityType?>(null)
    val consentActivityType: StateFlow<ConsentActivityType?> = _consentActivityType

    /**
     * Buffered, so submitAction callers rarely wait. Queued actions are handled one by one, in
     * send order, by the single collector started in init.
     */
    private val pendingActions = Channel<ConsentActivityAction>(Channel.BUFFERED)
    /**
     * The starting value (false, 0, null) means nothing has happened yet. Observers should react
     * only once isActionTaken is true.
     */
    private val _actionTaken = MutableStateFlow<ActionTaken>(ActionTaken(false, 0, null))
    val actionTaken: StateFlow<ActionTaken> = _actionTaken

    data class ActionTaken(val isActionTaken: Boolean, val resultCode: Int, val data: Intent?)

    private val _shareData = MutableStateFlow<String>("")
    val shareData: StateFlow<String> = _shareData

    private val _contentUrl = MutableStateFlow<String>("")
    val contentUrl: MutableStateFlow<String> = _contentUrl

    /**
     * True only while the createConsent request started in setup is waiting for its callback.
     */
    val loadingConsent: MutableLiveData<Boolean> = MutableLiveData()

    private val logger = Logging.getLoggerForThisClass()

    /**
     * updateConsent answers through a callback, so collect moves to the next action before the
     * server replies. callInProgress is what covers that gap.
     */
    init {
        viewModelScope.launch {
            pendingActions.receiveAsFlow().collect {
                when (it) {
                    PartnerConsentActivityAction.DisagreeToShareData -> {
                        // return@collect skips only this action; the collector keeps running for
                        // the life of viewModelScope.
                        if (callInProgress) {
                            return@collect
                        }
                        callInProgress = true
                        // copy keeps every field of the loaded consent and changes only choice.
                        partnerConsentApi.updateConsent(
                            partnerConsent.copy(
                                version = partnerConsent.version,
                                choice = PartnerConsent.Choice.DISAGREE,
                            )
                        ) { _, _ ->
                            serverSyncAndProceed {
                                _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED, null)
                            }
                        }
                    }

                    PartnerConsentActivityAction.AgreeToShareData -> {
                        if (callInProgress) {
                            return@collect
                        }
                        callInProgress = true
                        partnerConsentApi.updateConsent(
                            partnerConsent.copy(
                                version = partnerConsent.version,
                                choice = PartnerConsent.Choice.AGREE,
                            )
                        ) { list, _ ->
                            serverSyncAndProceed {
                                // singleOrNull gives null when there are zero matches or more than
                                // one. For example, two pending parental entries fall through to
                                // the plain RESULT_OK branch.
                                val pendingParental = list?.singleOrNull {
                                    it.isNndemConsent() &&
                                        it.choice == PartnerConsent.Choice.PENDING_PARENTAL
                                }
                                if (pendingParental != null) {
                                    // Tells the caller to show the parental consent next
                                    _actionTaken.value = ActionTaken(
                                        true,
                                        Activity.RESULT_OK,
                                        Intent().putExtra(
                                            "garvelin_action_show_parental_consent",
                                            210,
                                        ),
                                    )
                                } else {
                                    _actionTaken.value = ActionTaken(true, Activity.RESULT_OK, null)
                                }
                            }
                        }
                    }

                    // Needs no server call; it just closes the screen as cancelled.
                    PartnerConsentActivityAction.AcknowledgeDataSharing -> {
                        _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED, null)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * completion runs both on success and on error, so the screen closes even when the consent
     * sync fails.
     */
    private fun serverSyncAndProceed(completion: () -> Unit) {
        ServerSyncUtility.syncConsents(
            ConsentsManager.context,
            object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {
                    // Nothing to do
                }

                override fun onUpdate(objectsSynced: Int, totalObjects: Int) {
                    // Nothing to do
                }

                override fun onComplete() {
                    completion.invoke()
                }

                override fun onError(error: Throwable) {
                    completion.invoke()
                }
            },
        )
    }

    @Suppress("unused")
    val isNndemConsent: Boolean
        get() = partnerConsent.isNndemConsent()

    /**
     * RESULT_OK logs the agree event; any other code, such as RESULT_CANCELED, logs the disagree
     * event.
     */
    fun logHediaSegmentEvent(resultCode: Int) {
        EventLogging.logEvent(
            if (resultCode == Activity.RESULT_OK) {
                EventLoggingConstants.AnalyticsEvent.HEDIA_CONSENT_AGREE
            } else {
                EventLoggingConstants.AnalyticsEvent.HEDIA_CONSENT_DISAGREE
            }
        )
    }

    /**
     * Sending happens in a coroutine because send can suspend while the buffer is full. The
     * returned Job lets callers wait until the action is queued.
     */
    fun submitAction(action: ConsentActivityAction): Job = viewModelScope.launch {
        pendingActions.send(action)
    }

    fun setup(intent: Intent) {
        // Expects a serializable PartnerConsent under "partnerConsent". The cast to a non-null
        // type throws if the extra is absent or of another type.
        partnerConsent = intent.extras?.getSerializable("partnerConsent") as PartnerConsent
        _shareData.value =
            if (partnerConsent.isNndemConsent()) {
                getApplication<MyApplication>().getString(R.string.dialoq_id_share_title)
            } else {
                getApplication<MyApplication>()
                    .getString(R.string.share_data_with_partner, partnerConsent.partner)
            }
        // The Intent must also carry extras holding a ConsentActivityType under
        // "consentDialogType".
        _consentActivityType.value =
            intent.extras!!.getSerializable("consentDialogType") as ConsentActivityType
        // Comparing with true turns a missing extras bundle into false.
        isHediaFlow = intent.extras?.getBoolean("isHediaFlow", false) == true

        // Only an Nndem consent with an empty content location is created on the server. Every
        // other consent uses its own cdnLocation as it is.
        if (partnerConsent.isNndemConsent() && partnerConsent.cdnLocation.length == 0) {
            loadingConsent.value = true
            try {
                partnerConsentApi.createConsent(partnerConsent) { list, _ ->
                    val nndemPartnerConsent = list?.singleOrNull {
                        // An entry whose choice is null has not been answered yet, so it is the
                        // one to show.
                        it.isNndemConsent() && it.choice == null
                    }

                    if (nndemPartnerConsent != null) {
                        // The consent is replaced by the server's copy, so later agree or disagree
                        // updates send that copy's fields.
                        partnerConsent = nndemPartnerConsent
                        _contentUrl.value = nndemPartnerConsent.cdnLocation
                    } else {
                        // Without exactly one unanswered Nndem entry there is nothing to show, so
                        // the screen is told to close as cancelled.
                        _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED, null)
                    }

                    loadingConsent.value = false
                }
            } catch (e: Throwable) {
                logger.e(
                    "Failed creating partner consent. No Nndem consent to show. Dismissed partner consent dialog.",
                    e,
                )
                loadingConsent.value = false
                _actionTaken.value = ActionTaken(true, Activity.RESULT_CANCELED, null)
            }
        } else {
            // For a non-Nndem consent this URL may be empty.
            _contentUrl.value = partnerConsent.cdnLocation
        }
    }
}
