/*
 * A checklist that also reports whether signup consents are still needed.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface PreSignupChecklist : Checklist {
    val needsSignupConsents: Boolean
}
