/*
 * Sealed set of activation screen actions. Each is a payload-free singleton, so match with is or
 * ==.
 */
package com.garvelin.logbook.model.activity

sealed class ActivationActivityAction {
    object ShowEnrollTermsAndConditionsDialog : ActivationActivityAction()
    object ShowDobActivationCodeNotMatchingDialog : ActivationActivityAction()
    object Finish : ActivationActivityAction()
}
