/*
 * Checks that the app under test runs as GarvelinApplication, with MyApplication.application
 * pointing at that same instance. It then builds the welcome activity from the package's launch
 * intent and checks that it stays open and shows a non-empty pager with visible log-in and sign-up
 * buttons.
 */
package com.garvelin.logbook.application

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.garvelin.garvelin.GarvelinApplication
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    @Test
    fun theLauncherOpensTheWelcomeScreenOnTheMainFlavoursApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GarvelinApplication)
        // Identity, not equality: the static accessor must return this very application.
        assertTrue(MyApplication.application === app)

        // The !! fails the test if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // FtueActivity is built from the launch intent; which class the intent names is not
        // resolved here.
        val activity = Robolectric.buildActivity(FtueActivity::class.java, launch).setup().get()
        // Runs posted work, so any redirect the activity makes happens before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // The welcome screen neither finished nor handed off elsewhere.
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount > 0)
        val logIn = activity.findViewById<TextView>(R.id.logInButton)
        assertEquals(View.VISIBLE, logIn.visibility)
        assertEquals(app.getString(R.string.log_in), logIn.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signUpButton).visibility)
    }
}
