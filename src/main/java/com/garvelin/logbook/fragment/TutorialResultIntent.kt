/*
 * When invoked, puts the fragment's "source" argument, goal start timestamp and goal type into the
 * given intent; a missing arguments bundle gives a null source.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import kotlin.jvm.internal.Lambda

class TutorialResultIntent(
    private val intent: Intent,
    private val fragment: SyncFragment
) : Lambda<Intent>(0), () -> Intent {
    override fun invoke(): Intent {
        intent.putExtra("source", fragment.arguments?.getString("source"))
        intent.putExtra("goalStartTimestamp", fragment.goalStartTimestamp)
        return intent.putExtra("goalType", fragment.goalType)
    }
}
