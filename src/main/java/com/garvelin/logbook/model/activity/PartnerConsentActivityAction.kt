/*
 * Groups partner data-sharing consent actions, and its three objects are declared as direct
 * subtypes of ConsentActivityAction.
 */
package com.garvelin.logbook.model.activity

sealed class PartnerConsentActivityAction : ConsentActivityAction() {
    object AcknowledgeDataSharing : ConsentActivityAction()
    object AgreeToShareData : ConsentActivityAction()
    object DisagreeToShareData : ConsentActivityAction()
}
