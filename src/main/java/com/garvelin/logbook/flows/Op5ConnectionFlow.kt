/*
 * Builds a two-screen flow whose first screen is chosen by the relay: the welcome screen or the
 * success screen. Finishing either screen ends the whole flow.
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.logbook.activity.sync.Op5CloudSuccessActivity
import com.garvelin.logbook.activity.sync.Op5CloudWelcomeActivity
import flow.Flow
import flow.flow

private const val ORIGIN = "op5CloudWelcome"

fun Context.Op5ConnectionFlow(ignoreConnectionStatus: Boolean = false): Flow = flow {
    // The relay resolves the starting node at entry time, so the origin name alone does not decide
    // which screen opens.
    setOrigin(ORIGIN, Op5ConnectionRelay(ORIGIN, ignoreConnectionStatus))

    followedBy(
        marks(ORIGIN, post(Op5CloudWelcomeActivity::class.java)),
        { f, a ->
            f.terminate()
            null
        }
    )

    followedBy(
        marks("op5CloudSuccess", post(Op5CloudSuccessActivity::class.java) {
            ignoreCondition()
        }),
        { f, _ ->
            f.terminate()
            null
        }
    )
}
