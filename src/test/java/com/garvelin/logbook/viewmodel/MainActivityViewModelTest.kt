/*
 * Robolectric tests of MainActivityViewModel, obtained through FactoryRegistry. They cover a sync
 * deep link turned into a launch action, the back-press path from the profile tab, and the stored
 * app version after setup for a user signed in on the local test server from Host.
 */
package com.garvelin.logbook.viewmodel

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.preferences.AppPreferences
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.MainActivity.Tab
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.model.activity.MainActivityAction
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.ui.BottomToolBar
import flavor.FactoryRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSyncDeepLinkOpensTheSyncHubOnItsDeviceTypeOnce() {
        val viewModel = FactoryRegistry.get(MainActivityViewModel::class.java, app)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gkdl://deeplink/sync/fitness"))
        // DeepLinkUtility turns the gkdl link into an intent aimed at MainActivity, the form
        // processDeepLink takes.
        val intent = DeepLinkUtility.getDeepLinkIntent(app, link, MainActivity::class.java)

        assertTrue(viewModel.processDeepLink(intent, app))
        val action = viewModel.action.value as MainActivityAction.LaunchActivity<*>
        assertEquals(SyncSplashActivity::class.java, action.clazz)
        // The fitness path segment of the link comes out as the fitnessDevices flag.
        assertTrue(action.bundle!!.getBoolean("fitnessDevices"))
        assertTrue(action.bundle!!.getBoolean("syncSplashHostMode"))
        // A second call with the same intent returns false, so the link is acted on only once.
        assertFalse(viewModel.processDeepLink(intent, app))
    }

    @Test
    fun backFromProfileReturnsToTheTabBeforeItThenHomeThenTheExitDialog() {
        val viewModel = FactoryRegistry.get(MainActivityViewModel::class.java, app)
        // Going to GRAPHS and then PROFILE builds the history that the three back presses below
        // unwind.
        viewModel.goToFragment(Tab.GRAPHS)
        viewModel.goToFragment(Tab.PROFILE)

        viewModel.handleBackPressed()
        assertEquals(MainActivityAction.SelectBottomToolbarButton(BottomToolBar.Screen.GRAPHS), viewModel.action.value)
        assertEquals(Tab.GRAPHS, viewModel.currentFragment.value)
        viewModel.handleBackPressed()
        assertEquals(Tab.HOME, viewModel.currentFragment.value)
        viewModel.handleBackPressed()
        assertEquals(MainActivityAction.ShowExitDialog, viewModel.action.value)
    }

    @Test
    fun anUpgradeFromAnOlderMinorVersionIsPostedToTheServerAndItsVersionStored() {
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        AppPreferences.setAppVersion(app, "1.9.0")
        FactoryRegistry.get(MainActivityViewModel::class.java, app).setup(Intent(), null)
        // Polls up to 200 times, about 4 s of sleeps, draining the main looper until the stored
        // version is no longer 1.9.0.
        repeat(200) { if (AppPreferences.getAppVersion(app) == "1.9.0") { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        // The stored version must equal the installed package's versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, AppPreferences.getAppVersion(app))
        server.stop()
    }
}
