/*
 * Builds the signup flow as named steps, each posting an activity with extras taken from the
 * screen that led to it. After each step, a decider returns the next step's name or ends the flow
 * with RESULT_OK. The root-risk warning leads to pre-signup. Pre-signup goes either straight to
 * signup or through the minor screens and then to signup. Signup may go on to terms, and an error
 * in terms loops back to signup.
 */
package com.garvelin.logbook.flows

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.garvelin.logbook.activity.ftue.FtueBaseActivity
import com.garvelin.logbook.activity.ftue.PreSignupActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.activity.ftue.SignupActivity
import com.garvelin.logbook.activity.ftue.SignupAsMinorActivity
import com.garvelin.logbook.activity.ftue.SignupConsentsActivity
import com.garvelin.logbook.activity.ftue.SignupGuardianDataActivity
import com.garvelin.logbook.activity.ftue.SignupTermsActivity
import flow.flow
import net.belnozo.easyflows.FlowException

/**
 * The same name serves as the flow's origin and as the step reached after the root-risk warning.
 */
private const val ORIGIN = "preSignup"

fun Context.signupFlow() = flow(this) {
    setOrigin(ORIGIN, TermsOfServiceEntryRelay(ORIGIN))

    val rootRiskWarning = marks(
        "rootRiskConsent",
        post(RootRiskConsentActivity::class.java)
    )

    // The warning screen closes itself before the flow routes back to the pre-signup step.
    followedBy(rootRiskWarning) { _, a: RootRiskConsentActivity ->
        a.finish()
        ORIGIN
    }

    val preSignup = marks(
        "preSignup",
        post(PreSignupActivity::class.java)
    )

    // True picks the minor route (signupAsMinor, then signupGuardianData, then signup); false goes
    // straight to signup.
    followedBy(preSignup) { _, a: PreSignupActivity ->
        if (a.needsSignupConsents) "signupAsMinor" else "signup"
    }

    val signupAsMinor = marks(
        "signupAsMinor",
        post(SignupAsMinorActivity::class.java) {
            // The lambda's parameter type names the source activity whose bundle becomes this
            // step's extras.
            withExtras { it: PreSignupActivity -> it.getPreSignupBundle() }
        }
    )

    followedBy(signupAsMinor, "signupGuardianData")

    val signupGuardianData = marks(
        "signupGuardianData",
        post(SignupGuardianDataActivity::class.java) {
            withExtras { it: SignupAsMinorActivity -> it.signupAsMinorBundle }
        }
    )

    followedBy(signupGuardianData, "signup")

    val signupConsents = marks(
        "signupConsents",
        post(SignupConsentsActivity::class.java) {
            withExtras { it: PreSignupActivity -> it.getPreSignupBundle() }
        }
    )

    followedBy(signupConsents, "signup")

    val signup = marks(
        "signup",
        post(SignupActivity::class.java) {
            // With SINGLE_TOP, an existing SignupActivity at the top of the task is reused instead
            // of stacking a second instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The extras depend on which screen reached signup. Any source not listed here throws
            // FlowException.
            withExtras { it: FtueBaseActivity ->
                when (it) {
                    is PreSignupActivity -> it.getPreSignupBundle()
                    is SignupTermsActivity -> it.signupTermsBundle
                    is SignupConsentsActivity -> it.signupConsentsBundle
                    is SignupGuardianDataActivity -> it.guardianConsentsBundle
                    else -> throw FlowException("Unhandled source: $it")
                }
            }
        }
    )

    // For example, needsConsents=true with isGarvelinMinorSignup=false goes to terms, while
    // isGarvelinMinorSignup=true finishes at once with RESULT_OK and null data.
    followedBy(signup) { f, a: SignupActivity ->
        if (a.needsConsents && !a.isGarvelinMinorSignup) "signupTerms" else f.finishWithResult(Activity.RESULT_OK, null)
    }

    val signupTerms = marks(
        "signupTerms",
        post(SignupTermsActivity::class.java) {
            withExtras { it: SignupActivity -> it.signupBundle }
        }
    )

    // On error, terms closes and signup is posted again with the terms bundle; otherwise the flow
    // ends with RESULT_OK.
    followedBy(signupTerms) { f, a: SignupTermsActivity ->
        if (a.hasError) {
            a.finish()
            "signup"
        } else f.finishWithResult(Activity.RESULT_OK, null)
    }
}
