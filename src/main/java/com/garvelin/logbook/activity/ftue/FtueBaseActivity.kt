package com.garvelin.logbook.activity.ftue

import com.garvelin.logbook.activity.LogbookBaseActivity

open class FtueBaseActivity : LogbookBaseActivity() {
    /**
     * An empty override means FTUE subclasses run no auth or trial check.
     */
    override fun checkAuthAndTrial() {
        // Intentionally empty: FTUE screens skip the auth and trial check
    }
}
