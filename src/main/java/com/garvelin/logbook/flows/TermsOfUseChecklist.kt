/*
 * Checklist contract exposing one flag for whether the root-risk warning should appear.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface TermsOfUseChecklist : Checklist {
    val shouldShowRootRiskWarning: Boolean
}
