/*
 * Robolectric tests of the minor-to-adult terms screen and its view model. openLink is checked
 * with no activity registered for the link and with a browser-like activity added to the shadow
 * package manager, and the action is read after the main looper drains. A third test signs in on
 * the local test server, ticks the screen's four boxes and presses next.
 */
package com.garvelin.logbook.viewmodel

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MinorToAdultTermsActivity
import com.garvelin.logbook.model.activity.MinorToAdultTermsActivityAction
import com.garvelin.logbook.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinorToAdultTermsActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://example.org/terms"

    @Test
    fun linkWithoutAnAppToOpenItShowsTheError() {
        // No resolve info is registered for the link here, so nothing can handle it.
        val viewModel = MinorToAdultTermsActivityViewModel(app)
        viewModel.openLink(link)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MinorToAdultTermsActivityAction.ShowOpenLinkError, viewModel.action.value)
    }

    /** A user come of age who agrees to the terms and privacy notice and opts in to updates and SMS keeps those choices. */
    @Test
    fun theChoicesMadeOnTheScreenAreKeptOnNext() {
        val server = Host.startServer()
        try {
            // A signed-in user, once the syncs of the sign-in have ended.
            Host.synced { Host.signIn(server, "pat@example.com", "Secret123!") }
            val screen = Robolectric.buildActivity(MinorToAdultTermsActivity::class.java).setup().get()
            for (box in listOf(R.id.termsCheckBox, R.id.personalInformationCheckbox, R.id.updatesCheckBox, R.id.smsCheckBox)) {
                screen.findViewById<CheckBox>(box).performClick()
            }
            screen.findViewById<View>(R.id.nextButton).performClick()
            // Next finishes the screen and records the choices: terms, privacy and email through
            // ConsentsManager, and SMS on the stored user.
            assertTrue(screen.isFinishing)
            assertTrue(ConsentsManager.hasAgreedTo(GKConsent.AgreementType.TERMS_OF_USE))
            assertTrue(ConsentsManager.hasAgreedTo(GKConsent.AgreementType.PRIVACY))
            assertTrue(ConsentsManager.hasAgreedTo(GKConsent.AgreementType.EMAIL))
            assertTrue(AppPreferences.getGKUser(app).receiveSms)
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun linkWithABrowserIsOpened() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // A resolve info for this exact VIEW intent makes the package manager report a handler,
        // which yields OpenLink instead of the error.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        val viewModel = MinorToAdultTermsActivityViewModel(app)
        viewModel.openLink(link)
        shadowOf(Looper.getMainLooper()).idle()
        val action = viewModel.action.value as MinorToAdultTermsActivityAction.OpenLink
        assertEquals(Uri.parse(link), action.intent.data)
    }
}
