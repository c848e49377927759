/*
 * Shows the first-run "you're ready to go" screen and sends the Get Started tap into the next
 * setup flow. The activity keeps no state of its own: every check goes to a Koin-injected view
 * model, which is first set up from the launching intent. A V3 cloud connection gets the cloud
 * page with a remote device icon. Other devices get the light-blue tutorial page with its extra
 * controls hidden. The button stores that the screen was shown, then starts a cloud flow, starts
 * Op5ConnectionFlow, or proceeds in the current flow.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.text.HtmlCompat
import app.preferences.AppPreferences
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.LightBlueDotControl
import com.garvelin.library.ui.LoadingDotsAnimation
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.GetStartedChecklist
import com.garvelin.logbook.flows.Op5ConnectionFlow
import com.garvelin.logbook.flows.cloudConnectionFlow
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.GetStartedActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.utils.isRedesign
import com.squareup.picasso.Picasso
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class GetStartedActivity : GarvelinBaseActivity(), GetStartedChecklist {
    private val viewModel: GetStartedActivityViewModel by viewModel()

    /**
     * These checklist properties are getters, so each read asks the view model again rather than
     * using a cached value.
     */
    override val isUploaderDeviceSelected: Boolean get() = viewModel.isUploaderDeviceSelected()
    override val isCloudDeviceSelected: Boolean get() = viewModel.isCloudDeviceSelected()
    override val shouldDisplayCloudTutorial: Boolean get() = viewModel.shouldDisplayCloudTutorial
    fun getCloudTutorialBundle(): Bundle = viewModel.getCloudTutorialBundle()
    fun getSyncTutorialbundle(): Bundle = viewModel.getSyncTutorialbundle()

    override fun getSkinnableChildren(): List<View> = listOf(findViewById<View>(R.id.toolbar))

    /**
     * The superclass handles the back press first, and the view model is told afterwards.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)
        setUpToolbarTitle(R.string.get_started_no_exclamation, isRedesign = isRedesign, showBackButton = false)
        // The view model is set up from the intent before any of the later queries on it run.
        viewModel.setUp(intent)
        // finish() does not return early, so onCreate still clears the enrollment flag and builds
        // the views.
        if (viewModel.isV3CloudConnection() && viewModel.getCloudIconUrl() == null) {
            finish()
        }

        // The enrollment-started flag is reset to false each time this screen is created.
        AppPreferences.setEnrollmentStarted(this, false)

        setUpViews()
    }

    private fun setUpViews() {
        val layoutId = when {
            viewModel.isV3CloudConnection() -> R.layout.cloud_connection_page
            else -> R.layout.page_tutorial_light_blue
        }
        // One of two layouts is inflated and added into content_container, and the same view is
        // searched afterwards.
        val view = LayoutInflater.from(this).inflate(layoutId, null)
        val contentContainer = findViewById<RelativeLayout>(R.id.content_container)
        contentContainer.addView(view)

        if (viewModel.isV3CloudConnection()) {
            view.findViewById<GarvelinTextView>(R.id.title_text).setText(R.string.youre_ready_to_go)
            view.findViewById<GarvelinTextView>(R.id.content_text).text =
                HtmlCompat.fromHtml(getString(R.string.youre_ready_to_go_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
            val tutorialImage = view.findViewById<ImageView>(R.id.tutorial_image)

            // The devices_button drawable is shown until the remote icon loads.
            Picasso.get()
                .load(viewModel.getCloudIconUrl())
                .placeholder(R.drawable.devices_button)
                .into(tutorialImage)
        } else {
            // Controls on the shared tutorial page that this screen does not use are hidden.
            view.findViewById<LoadingDotsAnimation>(R.id.loading_dots).visibility = View.GONE
            view.findViewById<LightBlueDotControl>(R.id.progress_dots).visibility = View.GONE
            view.findViewById<GarvelinTextView>(R.id.title_text).setText(R.string.youre_ready_to_go)
            view.findViewById<GarvelinTextView>(R.id.sub_text).text =
                HtmlCompat.fromHtml(getString(R.string.youre_ready_to_go_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
            view.findViewById<GarvelinTextView>(R.id.bottom_link).visibility = View.GONE
            (view.findViewById(R.id.tutorial_image) as ImageView).setImageResource(viewModel.syncDeviceType.largeAssetResourceId)
            (view.findViewById(R.id.switch_bar_layout) as LinearLayout).visibility = View.GONE
        }

        (view.findViewById(R.id.action_button) as Button?)?.also { getStartedBtn ->
            getStartedBtn.setText(R.string.get_started_no_exclamation)
            getStartedBtn.setOnClickListener {
                AppPreferences.setGetStartedScreenShown(this@GetStartedActivity, true)

                // The first matching branch wins, so a cloud device whose type is a V3 cloud
                // connection always gets the cloud flow.
                when {
                    viewModel.isCloudDeviceSelected() && viewModel.syncDeviceType.isV3CloudConnection() -> FlowCoordinator.start(getStartedBtn.context.cloudConnectionFlow(viewModel.syncDeviceType), this@GetStartedActivity, null)
                    viewModel.isCloudDeviceSelected() && viewModel.syncDeviceType == SyncDeviceType.INSULET_OMNIPOD_5_CLOUD -> FlowCoordinator.start(getStartedBtn.context.Op5ConnectionFlow(true), this@GetStartedActivity, null)
                    else -> FlowCoordinator.proceed(this@GetStartedActivity)
                }
            }
        }

        // Both layouts have a close button, and it is hidden in either case.
        view.findViewById<ImageButton>(R.id.close_button).visibility = View.GONE
    }
}
