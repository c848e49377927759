/*
 * Defines two navigation flows for login as graphs of named nodes. In each, marks names a node and
 * followedBy gives the node that comes next, either a fixed name or the string a lambda returns.
 * The full flow picks its entry node through TermsOfServiceEntryRelay. The second flow enters
 * directly at the Novo post-login screen.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.activity.ftue.NovoPostLoginActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.ftue.FtueUtility
import flow.Flow
import flow.flow

/**
 * Serves both as the origin key and as the login node's name, so returning ORIGIN from the consent
 * step lands on the login screen.
 */
private const val ORIGIN = "login"

fun Context.garvelinLoginFlow(): Flow {
    return flow(this) {
        setOrigin(
            ORIGIN,
            TermsOfServiceEntryRelay(ORIGIN)
        )

        // The consent activity is finished before moving on, so it leaves the back stack as login
        // opens.
        followedBy(marks("rootRiskConsent", post(RootRiskConsentActivity::class.java))) { _, activity ->
            activity.finish()
            ORIGIN
        }

        // Inbound Novo users go to the welcome flow; everyone else goes straight to the main
        // activity.
        followedBy(marks(ORIGIN, post(LoginActivity::class.java))) { _, activity ->
            if (activity.isInboundNovoUser) {
                "inboundNovoUserFlow"
            } else {
                "mainActivity"
            }
        }

        marks("inboundNovoUserFlow", this@garvelinLoginFlow.inboundNovoUserWelcomeFlow())

        // The extras bundle is built from the launching activity when this node is posted.
        followedBy(marks("novoPostLogin", post(NovoPostLoginActivity::class.java) {
            withExtras { activity ->
                FtueUtility.getNovoPostLoginBundle(activity)
            }
        }), "mainActivity")

        marks("mainActivity", post(MainActivity::class.java) {
            asNewTask()
        })
    }
}

// Starts directly at the Novo post-login screen, then continues to the main activity.
fun Context.garvelinLoginFlowNovoPostLoginOnly(): Flow {
    return flow(this) {
        setOrigin("novoPostLogin")

        followedBy(marks("novoPostLogin", post(NovoPostLoginActivity::class.java) {
            withExtras { activity ->
                FtueUtility.getNovoPostLoginBundle(activity)
            }
        }), "mainActivity")

        marks("mainActivity", post(MainActivity::class.java) {
            asNewTask()
        })
    }
}
