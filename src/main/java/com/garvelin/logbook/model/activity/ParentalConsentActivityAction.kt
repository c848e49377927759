/*
 * Groups parental consent actions, and its two objects are declared as direct subtypes of
 * ConsentActivityAction.
 */
package com.garvelin.logbook.model.activity

sealed class ParentalConsentActivityAction : ConsentActivityAction() {
    object AcknowledgeParentalConsent : ConsentActivityAction()
    object ResendParentalConsent : ConsentActivityAction()
}
