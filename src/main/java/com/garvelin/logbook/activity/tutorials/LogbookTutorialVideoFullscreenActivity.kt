/*
 * A full-screen video activity that ignores the app's foreground and background callbacks. It
 * still reports each pause and resume to the shared AppStateUtil instance.
 */
package com.garvelin.logbook.activity.tutorials

import com.garvelin.library.activity.TutorialVideoFullscreenActivity
import com.garvelin.library.utilities.AppStateUtil

class LogbookTutorialVideoFullscreenActivity : TutorialVideoFullscreenActivity() {

    override fun appWentToBackground() {
        //No-op
    }

    override fun appCameToForeground() {
        //No-op
    }

    override fun onPause() {
        super.onPause()
        AppStateUtil.sharedInstance().onPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppStateUtil.sharedInstance().onResume(this)
    }
}
