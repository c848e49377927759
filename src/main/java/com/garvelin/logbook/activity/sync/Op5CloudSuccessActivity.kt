/*
 * Shows a confirmation screen whose title, logo, HTML body and button label all come from the view
 * model, and whose only ways out are the action and close buttons. onCreate binds the views,
 * applies the skin and then fills and wires the elements, so the lateinit views are set before
 * use. Both buttons call terminateFlow, and the back key does nothing.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.Op5CloudSuccessActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class Op5CloudSuccessActivity : LogbookBaseActivity() {
    private val viewModel by viewModel<Op5CloudSuccessActivityViewModel>()

    // Element refs:
    private lateinit var closeButton: ImageButton
    private lateinit var titleText: GarvelinTextView
    private lateinit var tutorialImage: ImageView
    private lateinit var contentText: GarvelinTextView
    private lateinit var actionButton: Button

    private fun setUpUiElements() {
        titleText.text = viewModel.getTitle()
        (titleText.layoutParams as RelativeLayout.LayoutParams).apply {
            bottomMargin = PixelUtility.dpToPixels(resources, 31)
        }.also { titleText.layoutParams = it }

        (tutorialImage.layoutParams as ViewGroup.LayoutParams).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }.also { tutorialImage.layoutParams = it }

        tutorialImage.setImageDrawable(ContextCompat.getDrawable(this, viewModel.getLogoDrawable()))
        // Legacy mode separates block-level HTML elements with blank lines.
        contentText.text = HtmlCompat.fromHtml(viewModel.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        actionButton.text = viewModel.getButtonText()

        actionButton.setOnClickListener { terminateFlow() }
        closeButton.setOnClickListener { terminateFlow() }
    }

    /**
     * Only the action button takes the skin; the title, image and close button stay as the layout
     * defines them.
     */
    override fun getSkinnableChildren(): List<View> = listOf(
            findViewById(R.id.action_button)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)

        // Bind views:
        closeButton = findViewById(R.id.close_button)
        titleText = findViewById(R.id.title_text)
        tutorialImage = findViewById(R.id.tutorial_image)
        contentText = findViewById(R.id.content_text)
        actionButton = findViewById(R.id.action_button)

        readAndApplySkin()
        setUpUiElements()
    }

    /**
     * Left empty so that back does not leave the screen; only the action and close buttons end it.
     */
    override fun onBackPressed() {
        // Back button is blocked
    }
}
