/*
 * Shows a cloud-connection welcome page whose title, logo, HTML body and button label all come
 * from the view model once it has been given the launching intent. Tapping the action button
 * starts the view model's web intent, marks the sync-device goal complete, saves the connected
 * flag and calls terminateFlow. The close button only calls terminateFlow. Back presses are
 * ignored, so these two buttons are the only ways off the screen.
 */
package com.garvelin.logbook.activity.sync

import app.preferences.AppPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.Op5CloudWelcomeActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.koin.androidx.viewmodel.ext.android.viewModel

class Op5CloudWelcomeActivity : LogbookBaseActivity() {
    private lateinit var titleText: GarvelinTextView
    private lateinit var actionButton: Button
    private lateinit var contentText: GarvelinTextView
    private lateinit var tutorialImage: ImageView
    private lateinit var closeButton: ImageButton

    private val viewModel by viewModel<Op5CloudWelcomeActivityViewModel>()

    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.action_button))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)

        titleText = findViewById(R.id.title_text)
        actionButton = findViewById(R.id.action_button)
        contentText = findViewById(R.id.content_text)
        tutorialImage = findViewById(R.id.tutorial_image)
        closeButton = findViewById(R.id.close_button)

        // The view model must get the intent before setUpUiElements asks it for texts, the
        // drawable and the web intent, so this call has to stay ahead of that one.
        viewModel.setup(intent)

        // This must follow setContentView, since getSkinnableChildren looks up the action button
        // by id.
        readAndApplySkin()

        setUpUiElements()
    }

    override fun onBackPressed() {
        // Intentionally does nothing, so back navigation is disabled on this screen.
    }

    private fun setUpUiElements() {
        titleText.text = viewModel.getTitle()
        // The cast requires the title's parent to be a RelativeLayout, and the 31 dp margin is
        // converted to pixels for the device's density.
        titleText.layoutParams = (titleText.layoutParams as RelativeLayout.LayoutParams).apply { bottomMargin = PixelUtility.dpToPixels(resources, 31) }

        // Both sizes are reset to wrap content, so the logo shows at its drawable's own size
        // whatever the layout set.
        tutorialImage.layoutParams = tutorialImage.layoutParams.apply {
            width = RelativeLayout.LayoutParams.WRAP_CONTENT
            height = RelativeLayout.LayoutParams.WRAP_CONTENT
        }

        tutorialImage.setImageDrawable(ContextCompat.getDrawable(this, viewModel.getLogoDrawable()))
        // The view model's string is parsed as HTML in legacy mode, so its markup shows as styled
        // text.
        contentText.text = HtmlCompat.fromHtml(viewModel.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        contentText.gravity = Gravity.NO_GRAVITY

        actionButton.text = viewModel.getButtonText()
        actionButton.setOnClickListener {
            startActivity(viewModel.getOmnipodWebIntent())

            // goalCompletionSource must be set before this tap because it is unwrapped with !!.
            // The last argument is true only when goalType is non-null and isExisting is true.
            GoalsUtil.markSyncDeviceGoalAsComplete(
                this, SyncDeviceType.INSULET_OMNIPOD_5_CLOUD, goalCompletionSource!!, goalStartTimestamp, goalType?.isExisting == true
            )
            // The connected flag is saved only on this path, so closing leaves it unchanged.
            AppPreferences.setOmnipod5Connected(this@Op5CloudWelcomeActivity, true)
            terminateFlow()
        }

        closeButton.setOnClickListener {
            terminateFlow()
        }
    }
}
