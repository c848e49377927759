/*
 * Actions for a consent-withdrawal screen: set its text strings, update its button, or handle a
 * consent update.
 */
package com.garvelin.logbook.model.activity

sealed class WithdrawConsentActivityAction {
    data class UpdateText(
        val contentString: String,
        val confirmationContentString: String,
        val promptString: String,
        val firstRadioButtonString: String,
        val secondRadioButtonString: String,
    ) : WithdrawConsentActivityAction()
    /**
     * It carries no data, so one shared object serves every use.
     */
    object UpdateButton : WithdrawConsentActivityAction()
    data class HandleConsentUpdate(
        val showConfirmation: Boolean,
    ) : WithdrawConsentActivityAction()
}
