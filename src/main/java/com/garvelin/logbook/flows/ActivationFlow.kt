/*
 * Builds the account-activation navigation flow, where the activation type picks the starting
 * screen: the mobile path goes from fnLn to emailPasswordDob, and any other type starts at
 * emailPassword. Each step is registered under a name with marks and linked to the next step,
 * either by a fixed name or by a lambda that reads the finished activity's state. Later screens
 * take their extras from the previous activity's bundle via withExtras. Every path ends at
 * onboarding or mainActivity.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueBaseActivity
import com.garvelin.logbook.activity.ftue.SignupAsMinorActivity
import com.garvelin.logbook.activity.ftue.SignupGuardianDataActivity
import com.garvelin.logbook.activity.ftue.SignupTermsActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordDobActivity
import com.garvelin.logbook.activity.ftue.activation.FnLnActivity
import flow.Flow
import flow.flow
import net.belnozo.easyflows.FlowException

private const val MOBILE_ACTIVATION = "Mobile Activation"
fun Context.activationFlow(code: String,
                            countryOfResidence: String?,
                            activationType: String?): Flow = flow {
    // A null activationType counts as mobile: null becomes "Mobile Activation", giving true, while
    // any other string gives false.
    val mobileActivation = (activationType ?: MOBILE_ACTIVATION) == MOBILE_ACTIVATION
    flowBundle.putBoolean("isMobileActivation", mobileActivation)

    // The origin name must match one of the marks below.
    setOrigin(if (mobileActivation) "fnLn" else "emailPassword")

    followedBy(
            marks("fnLn", post(FnLnActivity::class.java) {
                putString("uniqueCode", code)
                // The country key is only added when a value is present.
                countryOfResidence?.let { putString("countryOfResidence", it) }
            }),
            "emailPasswordDob"
    )

    // After a previous error the user continues to the end of the flow, otherwise to the signup screens
    followedBy(
            marks("emailPasswordDob", post(EmailPasswordDobActivity::class.java) {
                // This assumes the screen was reached from FnLnActivity, since only its bundle is
                // read.
                withExtras { it: FnLnActivity -> it.getActivationBundle() }
            }),
            { _: Flow, a: EmailPasswordDobActivity ->
                if (a.cameBackAfterError) {
                    // needsSignupConsents decides between the two targets in both branches, so
                    // four destinations are possible.
                    if (a.needsSignupConsents) "mainActivity" else "onboarding"
                } else {
                    if (a.needsSignupConsents) "signupAsMinor" else "signupTerms"
                }
            }
    )

    followedBy(
            marks("emailPassword", post(EmailPasswordActivity::class.java) {
                putString("uniqueCode", code)
                countryOfResidence?.let { putString("countryOfResidence", it) }
            }),
            { _: Flow, a: EmailPasswordActivity ->
                if (a.cameBackAfterError) {
                    // Same routing as the emailPasswordDob step, used on the non-mobile path.
                    if (a.needsSignupConsents) "mainActivity" else "onboarding"
                } else {
                    if (a.needsSignupConsents) "signupAsMinor" else "signupTerms"
                }
            }
    )

    followedBy(
            marks("signupAsMinor", post(SignupAsMinorActivity::class.java) {
                putBoolean("isActivationFlow", true)

                // The source activity depends on which path led here, so its type is picked from
                // mobileActivation.
                if (mobileActivation) withExtras { it: EmailPasswordDobActivity -> it.activationBundle }
                else withExtras { it: EmailPasswordActivity -> it.activationBundle }
            }),
            "signupGuardianData"
    )

    followedBy(
            marks("signupGuardianData", post(SignupGuardianDataActivity::class.java) {
                withExtras { it: SignupAsMinorActivity -> it.signupAsMinorBundle }
            }),
            "mainActivity"
    )

    followedBy(
            marks("signupTerms", post(SignupTermsActivity::class.java) {
                putBoolean("isActivationFlow", true)
                // The QR flag is always the inverse of the mobile flag.
                putBoolean("isQrActivation", !mobileActivation)

                // The source is matched by runtime type, and any other preceding screen throws
                // FlowException.
                withExtras { it: FtueBaseActivity ->
                   when (it) {
                       is EmailPasswordDobActivity -> it.activationBundle
                       is EmailPasswordActivity -> it.activationBundle
                       else -> throw FlowException("Unhandled source: $it")
                   }
                }
           }),
            "onboarding"
    )

    // Onboarding hands off to a separate flow built from the same Context.
    marks("onboarding", this@activationFlow.onboardingFlowPostActivation())

    marks("mainActivity", post(MainActivity::class.java) {
        asNewTask()
        putBoolean("bundle_first_start_after_enrollment", true)
    })
}
