/*
 * Shows an onboarding screen about logging meals, with one continue button that logs an event and
 * lets FlowCoordinator move to the next step. The view model is set up from the intent before the
 * layout is inflated.
 */
package com.garvelin.logbook.activity.redesign.onboarding.logfood

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.LogYourMealsActivityViewModel
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.isAtBottom
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class RedesignLogYourMealsActivity : LogbookBaseActivity() {
    private lateinit var bottomButtonsWrapper: BottomButtonsWrapper
    private lateinit var nsvContent: NestedScrollView
    private val viewModel: LogYourMealsActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.setUp(intent)
        setContentView(R.layout.activity_log_your_meals)

        // Must precede readAndApplySkin, because getSkinnableChildren reads the lateinit
        // bottomButtonsWrapper.
        setupBottomButton()

        setUpToolbarTitle()

        readAndApplySkin()
    }

    override fun getSkinnableChildren(): List<View> {
        val views = listOf(
            findViewById<ViewGroup>(R.id.toolbar),
            bottomButtonsWrapper
        )
        return views
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Uses the same base-class helper as the other onboarding screens, but passes false as its
     * second argument.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = onOptionsItemSelectedRedesign(item, false)

    private fun setupBottomButton() {
        nsvContent = findViewById(R.id.nsvContent)
        bottomButtonsWrapper = findViewById<BottomButtonsWrapper>(R.id.bContinue).apply {
            setOnClickListener {
                // The event is logged before the flow advances.
                viewModel.logEvent()
                FlowCoordinator.proceed(this@RedesignLogYourMealsActivity)
            }
            // Sets the initial shadow from the current scroll position. The scroll listener
            // registered next updates it afterwards.
            toggleShadowVisibility(nsvContent.isAtBottom())
            registerParentNestedScrollViewListener(nsvContent)
        }
    }

    /**
     * Exposes the view model's microphone permission state to callers outside this activity.
     */
    fun getHasMicrophonePermission() = viewModel.hasMicrophonePermission
}
