/*
 * Shows one information screen whose toolbar title, picture, heading and HTML body all come from a
 * view model set up from the launching intent. The primary bottom button logs an event and moves
 * the flow forward. The secondary button, which the view model may hide, reports the choice and
 * ends the flow instead. The bottom bar watches the scroll view so its shadow follows the scroll
 * position.
 */
package com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice

import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceInformationActivityViewModel
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.isAtBottom
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class RedesignSyncGlucoseDeviceInformationActivity : LogbookBaseActivity() {

    private val viewModel: RedesignSyncGlucoseDeviceInformationActivityViewModel by viewModel()
    private lateinit var nsvContent: NestedScrollView
    private lateinit var bottomButtonsWrapper: BottomButtonsWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_glucose_device_information)
        // This must come first, because every view model property read below depends on the
        // intent.
        viewModel.setUp(intent)
        setUpToolbarTitle(viewModel.toolbarTitle, showBackButton = false)
        // getSkinnableChildren reads the lateinit bottomButtonsWrapper, which is only set in here,
        // so a call before this line would throw.
        setupBottomButtons()
        readAndApplySkin()

        findViewById<ImageView>(R.id.ivSyncDevice).setImageResource(viewModel.illustrationDrawable)
        findViewById<TextView>(R.id.tvTitle).setText(viewModel.title)
        // The body is parsed in legacy HTML mode, so tags in the string are drawn as formatting
        // rather than shown as text.
        findViewById<TextView>(R.id.tvBody).text = Html.fromHtml(viewModel.body, Html.FROM_HTML_MODE_LEGACY)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    private fun setupBottomButtons() {
        nsvContent = findViewById(R.id.nsvContent)
        bottomButtonsWrapper = findViewById(R.id.bContinue)
        bottomButtonsWrapper.apply {
            setOnClickListener(BottomButtonsWrapper.ButtonType.PRIMARY) {
                viewModel.logEvent()
                FlowCoordinator.proceed(this@RedesignSyncGlucoseDeviceInformationActivity)
            }
            setButtonText(BottomButtonsWrapper.ButtonType.SECONDARY, getString(R.string.dont_take_insulin))
            // The view model decides whether the secondary button shows at all.
            toggleButtonVisibility(BottomButtonsWrapper.ButtonType.SECONDARY, viewModel.skipInsulinButtonVisibility)
            setOnClickListener(BottomButtonsWrapper.ButtonType.SECONDARY) {
                viewModel.onClickNoInsulin()
                // Unlike the primary button, this ends the flow rather than moving it forward.
                terminateFlow()
            }
            registerParentNestedScrollViewListener(nsvContent)
            // Whether the content is already at the bottom sets the shadow's first state, for
            // example when the content is short enough to fit on screen.
            toggleShadowVisibility(nsvContent.isAtBottom())
        }
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf<ViewGroup>(
            findViewById(R.id.toolbar),
            bottomButtonsWrapper,
        )
    }
}
