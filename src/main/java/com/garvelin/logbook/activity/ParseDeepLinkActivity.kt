package com.garvelin.logbook.activity

import android.app.Activity
import android.os.Bundle
import app.preferences.AppPreferences
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.logbook.activity.ftue.FtueActivity

/**
 * Forwards an incoming deep link to the main screen when logged in, otherwise to the first-time flow.
 */
class ParseDeepLinkActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentIntent = this.intent

        // Login state decides only the target screen. The incoming intent is passed on unchanged
        // in both cases.
        val finalIntent = if (AppPreferences.isLoggedIn(this)) {
            DeepLinkUtility.getDeepLinkIntent(this, currentIntent, MainActivity::class.java)
        } else {
            DeepLinkUtility.getDeepLinkIntent(this, currentIntent, FtueActivity::class.java)
        }

        startActivity(finalIntent)
        // This screen only forwards the link, so it closes at once and leaves nothing behind to go
        // back to.
        this.finish()
    }
}
