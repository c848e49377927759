/*
 * Drives the withdraw-consent screen through the action LiveData. setup reads the PartnerConsent
 * from the Bundle and emits UpdateText with the partner name filled into each string. selectChoice
 * records the user's option and emits UpdateButton. withdrawConsent sends the consent with a
 * disagree choice, then re-syncs consents and emits HandleConsentUpdate. setup must run before
 * withdrawConsent, because the lateinit partnerConsent is read there.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.WithdrawConsentActivityAction
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the state for withdrawing a partner consent.
 */
class WithdrawConsentActivityViewModel(val applicationContext: Context) : ViewModel(), KoinComponent {
    val partnerConsentApi: PartnerConsentsApi by inject()
    val action: MutableLiveData<WithdrawConsentActivityAction> = MutableLiveData()
    /**
     * Blocks overlapping withdraw calls; it is cleared only in the sync callbacks.
     */
    internal var callInProgress: Boolean = false
    /**
     * Any choice other than STOP_SHARING_DELETE, including the default NONE, is sent as plain
     * DISAGREE.
     */
    private var choice: Choice = Choice.NONE
    private lateinit var partnerConsent: PartnerConsent

    fun selectChoice(selectedChoice: Choice) {
        choice = selectedChoice
        action.value = WithdrawConsentActivityAction.UpdateButton
    }

    fun setup(bundle: Bundle) {
        // The non-null cast throws if the key is absent or holds another type.
        partnerConsent = bundle.getSerializable("partnerConsent") as PartnerConsent
        val title = applicationContext.getString(R.string.about_to_withdraw_consent, partnerConsent.partner, partnerConsent.partner, partnerConsent.partner)
        val body = applicationContext.getString(R.string.we_respect_your_decision, partnerConsent.partner, partnerConsent.partner, partnerConsent.partner)
        val question = applicationContext.getString(R.string.would_you_like_to_share_data, partnerConsent.partner)
        val answer1 = applicationContext.getString(R.string.stop_sharing_data, partnerConsent.partner)
        val answer2 = applicationContext.getString(R.string.stop_sharing_data_and_delete, partnerConsent.partner)
        val action = WithdrawConsentActivityAction.UpdateText(title, body, question, answer1, answer2)
        this.action.value = action
    }

    fun withdrawConsent() {
        if (callInProgress) {
            return
        }
        // Set before the request so that repeated taps while it is pending return early.
        callInProgress = true
        val delete = choice == Choice.STOP_SHARING_DELETE
        val consentChoice = if (delete) PartnerConsent.Choice.DISAGREE_DELETE else PartnerConsent.Choice.DISAGREE
        // Replaces the stored consent so that later reads see the new choice.
        partnerConsent = partnerConsent.copy(choice = consentChoice)

        // Consents are re-synced whatever the update callback reports, since its result and error
        // are not inspected.
        partnerConsentApi.updateConsent(partnerConsent) { partnerConsent, error ->
            ServerSyncUtility.syncConsents(applicationContext, object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {
                }

                // Completion and error both emit the same action and clear the flag, so the screen
                // moves on either way.
                override fun onComplete() {
                    action.value = WithdrawConsentActivityAction.HandleConsentUpdate(delete)
                    callInProgress = false
                }

                override fun onError(error: Throwable) {
                    action.value = WithdrawConsentActivityAction.HandleConsentUpdate(delete)
                    callInProgress = false
                }

                override fun onUpdate(progress: Int, max: Int) {
                }

            })
        }
    }

    /**
     * STOP_SHARING_DELETE selects DISAGREE_DELETE, and the other values select DISAGREE.
     */
    enum class Choice {
        STOP_SHARING, STOP_SHARING_DELETE, NONE
    }
}
