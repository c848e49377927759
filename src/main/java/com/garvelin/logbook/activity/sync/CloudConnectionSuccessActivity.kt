/*
 * Shows the cloud-connection result page with a check-marked cloud overlay, using the same layout
 * and view IDs as the error screen. onCreate binds the views, applies the skin and then sets up
 * the view model from the launching intent. setUpUiElements then reads title, icon URL and HTML
 * text from the view model. The action button reads Done and continues through
 * FlowCoordinator.proceed, the close button calls terminateFlow, and system back is swallowed.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.CloudConnectionSuccessActivityViewModel
import com.squareup.picasso.Picasso
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class CloudConnectionSuccessActivity : LogbookBaseActivity() {
    /**
     * These are all assigned in onCreate right after setContentView, and reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var actionButton: Button
    private lateinit var contentText: GarvelinTextView
    private lateinit var titleText: GarvelinTextView
    private lateinit var cloudIconOverlay: ImageView
    private lateinit var closeButton: ImageButton
    private lateinit var tutorialImage: ImageView

    /**
     * Koin supplies this lazily through the delegate, on first access.
     */
    private val viewModel: CloudConnectionSuccessActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)

        tutorialImage = findViewById(R.id.tutorial_image)
        titleText = findViewById(R.id.title_text)
        actionButton = findViewById(R.id.action_button)
        closeButton = findViewById(R.id.close_button)
        contentText = findViewById(R.id.content_text)
        cloudIconOverlay = findViewById(R.id.cloud_icon_overlay)

        readAndApplySkin()

        // This must run before setUpUiElements, which reads title, iconUrl and text from the view
        // model.
        viewModel.setUp(intent)

        setUpUiElements()
    }

    /**
     * Only the action button is handed to the base-class skinning hook.
     */
    override fun getSkinnableChildren(): List<View> = listOf(findViewById<View>(R.id.action_button))

    private fun setUpUiElements() {
        titleText.text = viewModel.title
        // Picasso shows the devices_button drawable until the remote icon has loaded into
        // tutorialImage.
        Picasso.get().load(viewModel.iconUrl).placeholder(R.drawable.devices_button).into(tutorialImage)

        // LinkMovementMethod makes link spans in the HTML body respond to taps, which the error
        // screen does not enable.
        contentText.movementMethod = LinkMovementMethod.getInstance()
        // Legacy mode separates block-level HTML elements with blank lines.
        contentText.text = HtmlCompat.fromHtml(viewModel.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        cloudIconOverlay.setImageResource(R.drawable.cloud_checkmark)
        cloudIconOverlay.visibility = View.VISIBLE

        actionButton.setText(R.string.done)
        actionButton.setOnClickListener { FlowCoordinator.proceed(this) }
        closeButton.setOnClickListener { terminateFlow() }
    }

    /**
     * Without a super call, back does nothing, so the flow can only move on through Done or close.
     */
    override fun onBackPressed() {
        // Back press is ignored on this screen
    }
}
