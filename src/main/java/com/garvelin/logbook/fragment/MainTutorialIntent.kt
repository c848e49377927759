/*
 * When invoked, puts the fragment's "source" argument and its goal start timestamp into the given
 * intent; the source is null when the fragment has no arguments.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import kotlin.jvm.internal.Lambda

class MainTutorialIntent(
    private val intent: Intent,
    private val fragment: SyncFragment
) : Lambda<Intent>(0), () -> Intent {
    override fun invoke(): Intent {
        intent.putExtra("source", fragment.arguments?.getString("source"))
        return intent.putExtra("goalStartTimestamp", fragment.goalStartTimestamp)
    }
}
