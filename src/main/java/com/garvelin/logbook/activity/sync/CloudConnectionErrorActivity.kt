/*
 * Shows the cloud-connection result page with a cross-marked cloud overlay. onCreate inflates the
 * shared cloud_connection_page layout, binds its views, applies the skin, sets up the view model
 * from the launching intent, and then fills in the title, icon, HTML body and a Back button from
 * that view model. The action button continues through FlowCoordinator.proceed, the close button
 * calls terminateFlow, and system back does nothing.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.CloudConnectionErrorActivityViewModel
import com.squareup.picasso.Picasso
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class CloudConnectionErrorActivity : LogbookBaseActivity() {
    /**
     * Every view field is lateinit and bound in onCreate, so reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tutorialImage: ImageView
    private lateinit var titleText: GarvelinTextView
    private lateinit var contentText: GarvelinTextView
    private lateinit var cloudIconOverlay: ImageView
    private lateinit var actionButton: Button
    private lateinit var closeButton: ImageButton

    /**
     * Koin resolves this lazily on first access and scopes it to this activity.
     */
    private val viewModel: CloudConnectionErrorActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)

        // These lookups only work after setContentView, and the success screen uses the same IDs
        // from the same layout.
        tutorialImage = findViewById(R.id.tutorial_image)
        titleText = findViewById(R.id.title_text)
        actionButton = findViewById(R.id.action_button)
        closeButton = findViewById(R.id.close_button)
        contentText = findViewById(R.id.content_text)
        cloudIconOverlay = findViewById(R.id.cloud_icon_overlay)

        readAndApplySkin()

        // setUpUiElements reads title, iconUrl and text from the view model, so the intent is
        // handed to it first.
        viewModel.setUp(intent)

        setUpUiElements()
    }

    /**
     * This base-class hook returns only the action button.
     */
    override fun getSkinnableChildren(): List<View> = listOf(findViewById<View>(R.id.action_button))

    private fun setUpUiElements() {
        titleText.text = viewModel.title
        Picasso.get().load(viewModel.iconUrl).placeholder(R.drawable.devices_button).into(tutorialImage)

        // No movement method is set here, so links in the HTML are shown but cannot be tapped.
        contentText.text = HtmlCompat.fromHtml(viewModel.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        cloudIconOverlay.setImageResource(R.drawable.cloud_x)
        cloudIconOverlay.visibility = View.VISIBLE

        actionButton.setText(R.string.back)
        actionButton.setOnClickListener { FlowCoordinator.proceed(this) }
        closeButton.setOnClickListener { terminateFlow() }
    }

    /**
     * With this empty override and no super call, the user can leave only through the action or
     * close button.
     */
    override fun onBackPressed() {
        // Back press is ignored on this screen
    }
}
