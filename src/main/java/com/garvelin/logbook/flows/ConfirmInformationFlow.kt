/*
 * Builds a flow from information confirmation through an optional welcome-kit step to getting
 * started, which is nested as its own flow; each step's lambda returns the mark name of the next
 * step.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.logbook.activity.ftue.ConfirmInformationActivity
import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import flow.FlowCoordinator
import flow.flow

fun Context.confirmInformationFlow(source: FlowConstants.Source) = flow {
    setOrigin("confirmInformation")
    followedBy(marks("confirmInformation", post(ConfirmInformationActivity::class.java))) { _, a ->
        if (a.isWelcomeKitEligible) {
            "welcomeKit"
        } else {
            "getStarted"
        }
    }
    followedBy(marks(
            "welcomeKit", post(WelcomeKitActivity::class.java) {
        ignoreCondition()
        putBoolean("bundle_requires_welcome_kit", true)
    })) { _, _ ->
        if (source == FlowConstants.Source.SYNC) {
            FlowCoordinator.logDidNotShowWelcomeKit()
            null
        } else {
            "getStarted"
        }
    }
    marks("getStarted",
            GetStartedFlow(this@confirmInformationFlow, source, null))
}
