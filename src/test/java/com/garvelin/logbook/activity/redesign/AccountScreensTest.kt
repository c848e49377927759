package com.garvelin.logbook.activity.redesign

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.DeleteAccountActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var server: StandInServer

    @Before
    fun signIn() {
        server = Host.startServer()
        Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).create()
    }

    @After
    fun stop() = server.stop()

    private fun subtext(screen: android.app.Activity, button: Int) =
        screen.findViewById<View>(button).findViewById<TextView>(R.id.lblPopup).text.toString()

    @Test
    fun theProfileShowsTheUsersNameAndUnitsAndAWrongPasswordDoesNotDeleteTheAccount() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("Pat Doe", subtext(profile, R.id.userName))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(settings.getString(R.string.mg_dl), subtext(settings, R.id.meterUnits))

        profile.findViewById<View>(R.id.deleteAccountButton).performClick()
        val delete = Robolectric.buildActivity(DeleteAccountActivity::class.java, Host.nextStarted()).setup().get()
        delete.findViewById<View>(R.id.btnDeleteAccount).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_input_value)!!.setText("wrong")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val error = delete.findViewById<TextView>(R.id.deactivateError)
        repeat(100) { if (error.visibility != View.VISIBLE) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertEquals(delete.getString(R.string.password_was_incorrect_please_try_again), error.text.toString())
        assertEquals(View.VISIBLE, delete.findViewById<View>(R.id.deleteAccountLabel).visibility)
        assertNotNull(server.storedUser("pat@example.com"))
    }
}
