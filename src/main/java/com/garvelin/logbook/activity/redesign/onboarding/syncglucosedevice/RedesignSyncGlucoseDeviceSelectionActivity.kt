/*
 * Runs the onboarding screen where the user picks a glucose device type. Six giant buttons are
 * stored in an EnumMap keyed by Kind, and each button's click passes its own Kind to the view
 * model. The view model sends visibility, selection, title and enabled state back through
 * LiveData, and the observers apply those values to the bound views. A continue click is passed to
 * the view model, which answers through one of two outcomes. Either proceedFlow advances the
 * FlowCoordinator, or markCompletedAndTerminate ends the flow, first recording goal completion
 * when the user chose no glucose device.
 */
package com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceSelectionActivityViewModel
import com.garvelin.ui.views.BottomButtonsWrapper
import com.garvelin.ui.views.OnboardingGiantGlucoseButton
import com.garvelin.ui.views.isAtBottom
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.EnumMap

class RedesignSyncGlucoseDeviceSelectionActivity : LogbookBaseActivity() {
    private val viewModel: RedesignSyncGlucoseDeviceSelectionActivityViewModel by viewModel()

    private lateinit var title: TextView
    private lateinit var bottomButtonsWrapper: BottomButtonsWrapper
    private lateinit var otherDevicesLayout: LinearLayout
    private lateinit var nsvContent: NestedScrollView

    /**
     * Keyed by Kind so the view model's Kind-keyed maps can be applied by direct lookup. A Kind
     * with no bound button is skipped by the safe calls in the observers.
     */
    private var viewMap: EnumMap<OnboardingGiantGlucoseButton.ViewModel.Kind, OnboardingGiantGlucoseButton> =
        EnumMap(OnboardingGiantGlucoseButton.ViewModel.Kind::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_glucose_device_selection)
        setUpToolbarTitle(R.string.device_type, null, true)
        // Must run before setupBottomButton, because it assigns the lateinit bottomButtonsWrapper,
        // which setupBottomButton reads.
        setupViewMap()
        setupObservers()
        viewModel.setUp(intent)
        setupBottomButton()
        readAndApplySkin()
    }

    private fun setupBottomButton() {
        nsvContent = findViewById(R.id.nsvContent)
        // Sets the shadow from the starting scroll position, and the registered listener keeps it
        // current while scrolling.
        bottomButtonsWrapper.toggleShadowVisibility(nsvContent.isAtBottom())
        bottomButtonsWrapper.registerParentNestedScrollViewListener(nsvContent)
    }

    private fun setupObservers() {
        viewModel.viewVisibilityMap.observe(this) { entityVisibilityMap ->
            entityVisibilityMap.entries.forEach {
                viewMap[it.key]?.visibility = it.value
            }
        }

        viewModel.viewSelectionMap.observe(this) { entitySelectionMap ->
            entitySelectionMap.entries.forEach {
                viewMap[it.key]?.toggleSelected(it.value)
            }
        }

        viewModel.title.observe(this) {
            title.setText(it)
        }

        viewModel.otherDevicesVisibility.observe(this) {
            otherDevicesLayout.visibility = it
        }

        // Only ever enables the button. A false value leaves the current state, so once a device
        // is selected the button stays enabled.
        viewModel.deviceSelected.observe(this) {
            if (it) {
                bottomButtonsWrapper.isEnabled = it
            }
        }

        viewModel.proceedFlow.observe(this) {
            FlowCoordinator.proceed(this)
        }

        viewModel.markCompletedAndTerminate.observe(this) {
            // Only NO_GLUCOSE marks the sync goal as completed, using the view model's start
            // timestamp. Any other Kind terminates the flow without marking anything.
            if (it == OnboardingGiantGlucoseButton.ViewModel.Kind.NO_GLUCOSE) {
                GoalsUtil.markSyncGlucoseDeviceAsCompleted(
                    this,
                    GKGoal.GoalCompletionSource.GOAL,
                    false,
                    viewModel.goalStartTimestamp
                )
            }
            terminateFlow()
        }
    }

    private fun setupViewMap() {
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.CGM] = findViewById(R.id.bCGM)
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.BGM] = findViewById(R.id.bBGM)
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.PUMP] = findViewById(R.id.bPump)
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.PEN] = findViewById(R.id.bSmartPen)
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.SYRINGE] = findViewById(R.id.bSyringe)
        viewMap[OnboardingGiantGlucoseButton.ViewModel.Kind.NO_GLUCOSE] = findViewById(R.id.bNoGlucose)

        // Each button's callback captures its own entry, so tapping bPump calls
        // setDeviceType(PUMP).
        viewMap.entries.forEach {
            it.value.setup(it.key) {
                viewModel.setDeviceType(it.key)
            }
        }

        title = findViewById(R.id.tvTitle)
        otherDevicesLayout = findViewById(R.id.otherDevicesLayout)
        bottomButtonsWrapper = findViewById(R.id.bContinue)
        // Starts disabled and is enabled only when deviceSelected emits true.
        bottomButtonsWrapper.isEnabled = false
        bottomButtonsWrapper.setOnClickListener { viewModel.continueClick() }
    }

    /**
     * Exposes the view model's device type bundle to code that holds this activity.
     */
    fun getDeviceTypeBundle(): Bundle {
        return viewModel.getDeviceTypeBundle()
    }

    /**
     * Lists the toolbar and the bottom button wrapper as skinnable. This reads
     * bottomButtonsWrapper, so it must not be called before setupViewMap.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf<ViewGroup>(
            findViewById(R.id.toolbar),
            bottomButtonsWrapper,
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = onOptionsItemSelectedRedesign(item)
}
