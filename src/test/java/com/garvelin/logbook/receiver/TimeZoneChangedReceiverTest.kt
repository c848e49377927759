/*
 * Robolectric test that sends the system time-zone-changed broadcast through the application
 * context and checks the zone on the user saved in AppPreferences, first without and then with the
 * "time-zone" extra.
 */
package com.garvelin.logbook.receiver

import android.content.Intent
import android.os.Looper
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeZoneChangedReceiverTest {

    @Test
    fun theSystemTimeZoneBroadcastUpdatesTheStoredUserOnlyWithItsExtra() {
        val app = RuntimeEnvironment.getApplication()
        // A known starting zone lets the first assertion show that a broadcast without the extra
        // changes nothing.
        AppPreferences.setGKUser(app, GKUser().apply { timeZone = "Europe/Paris" })

        // Without the extra the stored user stays as it is.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        // Broadcasts are delivered on the main looper, so it is drained before preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Europe/Paris", AppPreferences.getGKUser(app)?.timeZone)

        // The manifest's receiver picks up the system broadcast and stores the new zone.
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/Denver"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("America/Denver", AppPreferences.getGKUser(app)?.timeZone)
    }
}
