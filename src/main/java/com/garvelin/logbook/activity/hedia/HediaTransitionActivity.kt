/*
 * Shows a transition screen that waits on its view model, then either opens the web view for the
 * cloud connection or moves the flow on. onCreate applies the skin and toolbar and passes the
 * launching intent to the view model. It then attaches the observer, wires the views and starts
 * the timer last. The observed boolean chooses the route, and the return button ends the flow
 * instead.
 */
package com.garvelin.logbook.activity.hedia

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.hedia.HediaInfoView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.hedia.HediaTransitionActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.skin.RedesignSkin
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class HediaTransitionActivity : LogbookBaseActivity() {
    /**
     * Obtained through Koin's viewModel delegate on first access.
     */
    private val viewModel: HediaTransitionActivityViewModel by viewModel()

    override fun getSkinnableChildren(): List<View> =
        listOf(findViewById<View>(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hedia_transition)
        skin = RedesignSkin
        setUpToolbarTitle(R.string.bolus_calculator, null, true, false)
        readAndApplySkin()
        viewModel.setUp(intent)
        setupObservers()
        setupViews()
        // Started last, after setUp and setupObservers, so the view model already holds the intent
        // data and an observer is registered for its result.
        viewModel.startTimer(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        onOptionsItemSelectedRedesign(item)

    private fun setupObservers() {
        // A true value routes to the web view and only reports to FlowCoordinator rather than
        // proceeding. False hands control straight to FlowCoordinator.proceed.
        viewModel.proceedAfterDelayOrFetch.observe(this) { proceedToUrl ->
            if (proceedToUrl) {
                val intent = Intent(this, HediaWebViewActivity::class.java)
                // Both extra keys are string literals, so any reader of this intent must use the
                // same spelling.
                intent.putExtra("cloudType", SyncDeviceType.HEDIA_CLOUD.uniqueName)
                intent.putExtra("cloudConnectionUrl", viewModel.url)

                startActivity(intent)
                // Called right after startActivity so the new screen slides up while this one
                // holds in place.
                overridePendingTransition(R.anim.slide_up, R.anim.hold)
                FlowCoordinator.report()
            } else {
                FlowCoordinator.proceed(this)
            }
        }
    }

    private fun setupViews() {
        findViewById<HediaInfoView>(R.id.hediaInfoView).setTransitionInfo()
        // Ends the flow without opening the web view or calling proceed.
        findViewById<GarvelinButton>(R.id.returnToGarvelin).setOnClickListener { terminateFlow() }
    }

}
