/*
 * Shows a welcome screen for connecting a cloud account and lets the user either continue the
 * surrounding flow or leave it. onCreate binds the views, applies the skin and subscribes to the
 * view model's loading flag. It then passes the launching intent to the view model and only
 * afterwards fills the title, image and HTML body from view model fields. The action button hands
 * control to FlowCoordinator, the close button ends the flow, and the back key does nothing.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.text.HtmlCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.CloudConnectionWelcomeActivityViewModel
import com.squareup.picasso.Picasso
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class CloudConnectionWelcomeActivity : LogbookBaseActivity() {
    private val viewModel by viewModel<CloudConnectionWelcomeActivityViewModel>()
    private lateinit var titleText: GarvelinTextView
    private lateinit var actionButton: Button
    private lateinit var contentText: GarvelinTextView
    private lateinit var tutorialImage: ImageView
    private lateinit var closeButton: ImageButton
    private lateinit var mainLayout: RelativeLayout
    private lateinit var progressLayout: LinearLayout


    // Back navigation is disabled on this screen
    override fun onBackPressed() {}

    /**
     * Public accessor that reads the view model's url at the moment it is called.
     */
    fun getCloudRedirectUrl() = viewModel.url

    /**
     * The action button is toggled together with the main layout, so the user cannot proceed while
     * loading is shown.
     */
    private fun progressViewVisibility(isLoading: Boolean) {
        if (isLoading) {
            mainLayout.visibility = View.GONE
            actionButton.visibility = View.GONE
            progressLayout.visibility = View.VISIBLE
        } else {
            mainLayout.visibility = View.VISIBLE
            actionButton.visibility = View.VISIBLE
            progressLayout.visibility = View.GONE
        }
    }

    /**
     * Only the action button takes part in skinning, and it is looked up by id, so this needs
     * setContentView to have run.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.action_button))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)
        titleText = findViewById(R.id.title_text)
        actionButton = findViewById(R.id.action_button)
        contentText = findViewById(R.id.content_text)
        tutorialImage = findViewById(R.id.tutorial_image)
        closeButton = findViewById(R.id.close_button)
        mainLayout = findViewById(R.id.main_layout)
        progressLayout = findViewById(R.id.progress_layout)

        // Skinning runs after every view is bound, because getSkinnableChildren looks views up in
        // the inflated layout.
        readAndApplySkin()

        // The observer is tied to this activity's lifecycle, so loading updates stop reaching it
        // once the activity is destroyed.
        viewModel.progressViewVisibility.observe(this, ::progressViewVisibility)
        viewModel.setUp(intent)
        // This runs after setUp(intent), so the title, icon URL and text it reads come from a view
        // model that has already seen the intent.
        setUpUiElements()
    }

    private fun setUpUiElements() {
        titleText.text = viewModel.title
        Picasso.get()
            .load(viewModel.iconUrl)
            .placeholder(R.drawable.devices_button)
            .into(tutorialImage)

        // The body text is parsed as HTML, and the movement method makes any links in it tappable.
        contentText.text = HtmlCompat.fromHtml(viewModel.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        contentText.movementMethod = LinkMovementMethod.getInstance()

        actionButton.setOnClickListener {
            FlowCoordinator.proceed(this)
        }

        closeButton.setOnClickListener {
            terminateFlow()
        }
    }

}
