/*
 * When invoked, puts the fragment's goal completion source, goal start timestamp and goal type
 * into the given intent and returns that intent.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import kotlin.jvm.internal.Lambda

class LaunchLightBlueTutorialIntent(
    private val intent: Intent,
    private val fragment: SyncFragment
) : Lambda<Intent>(0), () -> Intent {
    override fun invoke(): Intent {
        intent.putExtra("source", fragment.goalCompletionSource)
        intent.putExtra("goalStartTimestamp", fragment.goalStartTimestamp)
        return intent.putExtra("goalType", fragment.goalType)
    }
}
