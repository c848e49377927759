/*
 * Checks two manifest entries through the package manager. The launcher intent must resolve to
 * FtueActivity, and a VIEW intent for the dayview deep-link URI must resolve to
 * ParseDeepLinkActivity.
 */
package com.garvelin.logbook

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {

    @Test
    fun launcherIsTheWelcomeScreenAndDeepLinksOpenTheParser() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals("com.garvelin.logbook.activity.ftue.FtueActivity", launch?.component?.className)

        // setPackage limits resolution to this app, so another app's handler for the scheme cannot
        // answer.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("gkdl://deeplink/dayview")).setPackage(app.packageName)
        val handler = app.packageManager.resolveActivity(view, 0)
        assertEquals("com.garvelin.logbook.activity.ParseDeepLinkActivity", handler?.activityInfo?.name)
    }
}
