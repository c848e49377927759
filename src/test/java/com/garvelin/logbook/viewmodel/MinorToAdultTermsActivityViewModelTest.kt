package com.garvelin.logbook.viewmodel

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.garvelin.logbook.model.activity.MinorToAdultTermsActivityAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinorToAdultTermsActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = "https://example.org/terms"

    @Test
    fun linkWithoutAnAppToOpenItShowsTheError() {
        val viewModel = MinorToAdultTermsActivityViewModel(app)
        viewModel.openLink(link)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MinorToAdultTermsActivityAction.ShowOpenLinkError, viewModel.action.value)
    }

    @Test
    fun linkWithABrowserIsOpened() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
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
