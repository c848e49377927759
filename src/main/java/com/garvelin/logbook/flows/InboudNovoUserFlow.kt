/*
 * Builds the welcome flow for inbound Novo users as a fixed chain: welcome, signup terms, Novo
 * data sharing, Novo marketing, then the main screen. Each step is marked by name and given the
 * name of the next step, so every next name must match a mark exactly.
 */
package com.garvelin.logbook.flows

import android.content.Context

import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.NovoDataShareActivity
import com.garvelin.logbook.activity.ftue.NovoMarketingActivity
import com.garvelin.logbook.activity.ftue.SignupTermsActivity
import com.garvelin.logbook.activity.ftue.WelcomeInboundNovoActivity

import flow.Flow
import flow.flow

/**
 * Doubles as the mark of the first step, so the flow begins on the welcome screen.
 */
private const val ORIGIN = "welcomeInboundNovoActivity"

fun Context.inboundNovoUserWelcomeFlow(): Flow {

    return flow {

        setOrigin(ORIGIN, InboundNovoUserFlowEntryRelay(ORIGIN))

        followedBy(
            marks(
                "welcomeInboundNovoActivity",
                post(WelcomeInboundNovoActivity::class.java) {
                    ignoreCondition()
                }
            ),
            "signupTerms"
        )

        followedBy(
            marks(
                "signupTerms",
                post(SignupTermsActivity::class.java) {
                    putBoolean("isInboundNovoUserFlow", true)
                }
            ),
            "novoDataShareActivity"
        )

        followedBy(
            marks(
                "novoDataShareActivity",
                post(NovoDataShareActivity::class.java)
            ),
            "novoMarketingActivity"
        )

        followedBy(
            marks(
                "novoMarketingActivity",
                post(NovoMarketingActivity::class.java)
            ),
            "mainActivity"
        )

        // The main screen is marked with no followedBy, so no step is chained after it.
        marks(
            "mainActivity",
            post(MainActivity::class.java) {
                asNewTask()
            }
        )
    }
}
