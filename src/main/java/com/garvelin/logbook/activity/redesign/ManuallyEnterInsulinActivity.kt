/*
 * Shows an information screen whose toolbar title, image, title and body all come from the
 * injected view model, which is set up from the launching intent before the layout is inflated.
 * The primary bottom button logs an event, and the secondary Contact Us button sets
 * contactUsClicked. Both then call FlowCoordinator.proceed, and wasContactUsClicked exposes the
 * flag to callers.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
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
import com.garvelin.logbook.viewmodel.redesign.ManuallyEnterInsulinActivityViewModel
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.isAtBottom
import flow.FlowCoordinator
import org.koin.android.ext.android.inject

class ManuallyEnterInsulinActivity : LogbookBaseActivity() {

    private val viewModel: ManuallyEnterInsulinActivityViewModel by inject()

    private lateinit var nsvContent: NestedScrollView
    private lateinit var bottomButtonsWrapper: BottomButtonsWrapper

    /**
     * Reads the view model flag on each access. It is true only between a Contact Us tap and the
     * next onResume.
     */
    val wasContactUsClicked get() = viewModel.contactUsClicked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before getToolbarTitle and the getters in setupViews are called.
        viewModel.setUp(intent)
        setContentView(R.layout.activity_information_image_text)
        setUpToolbarTitle(viewModel.getToolbarTitle(), showBackButton = true)
        setupViews()
        readAndApplySkin()
    }

    private fun setupBottomButton() {
        // Both lateinit fields are assigned here. getSkinnableChildren reads bottomButtonsWrapper,
        // so it must not be called before setupViews has run.
        nsvContent = findViewById(R.id.nsvContent)
        bottomButtonsWrapper = findViewById(R.id.bContinue)
        with(bottomButtonsWrapper) {
            setOnClickListener(BottomButtonsWrapper.ButtonType.PRIMARY) {
                viewModel.logEvent()
                FlowCoordinator.proceed(this@ManuallyEnterInsulinActivity)
            }
            setButtonText(
                BottomButtonsWrapper.ButtonType.SECONDARY,
                getString(R.string.contact_us)
            )

            toggleButtonVisibility(BottomButtonsWrapper.ButtonType.SECONDARY, View.VISIBLE)
            setOnClickListener(BottomButtonsWrapper.ButtonType.SECONDARY) {
                viewModel.contactUsClicked = true
                FlowCoordinator.proceed(this@ManuallyEnterInsulinActivity)
            }
            // Sets the initial shadow state from the current scroll position. The listener
            // registered on the next line handles later changes.
            toggleShadowVisibility(nsvContent.isAtBottom())
            registerParentNestedScrollViewListener(nsvContent)
        }
    }

    private fun setupViews() {
        findViewById<ImageView>(R.id.ivMainImage)
            .setImageResource(viewModel.getIllustrationDrawable())
        findViewById<TextView>(R.id.tvTitle)
            .setText(viewModel.getTitle())
        findViewById<TextView>(R.id.tvBody)
            .setText(viewModel.getBody())
        setupBottomButton()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag each time the screen comes back to the foreground, so a Contact Us tap
        // from an earlier visit is not reported again.
        viewModel.contactUsClicked = false
    }

    override fun getSkinnableChildren(): List<View> =
        listOf<ViewGroup>(findViewById(R.id.toolbar), bottomButtonsWrapper)

}
