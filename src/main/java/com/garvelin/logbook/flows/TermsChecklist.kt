/*
 * Checklist contract that adds a single flag reporting an error state.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface TermsChecklist : Checklist {
    val hasError: Boolean
}
