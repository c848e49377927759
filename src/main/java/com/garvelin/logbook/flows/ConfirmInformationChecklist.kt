/*
 * Declares the welcome-kit eligibility flag that a checklist must report.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface ConfirmInformationChecklist : Checklist {
    val isWelcomeKitEligible: Boolean
}
