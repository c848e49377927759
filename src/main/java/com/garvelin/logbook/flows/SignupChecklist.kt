/*
 * Declares the flags that a signup flow checks when it picks its next step.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface SignupChecklist : Checklist {
    val needsConsents: Boolean
    val isGarvelinMinorSignup: Boolean
}
