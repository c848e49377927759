/*
 * Shows the redesigned speech food search. It installs a RedesignSpeechSearchView, binds the view
 * model's continue-button and loading flows to that view and to a linear progress bar, and hands
 * control to FlowCoordinator when continue is tapped. Skinning covers the toolbar, the search view
 * and the progress bar.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.asLiveData
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.AddFoodSpeechActivity
import com.garvelin.logbook.ui.RedesignSpeechSearchView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.google.android.material.progressindicator.LinearProgressIndicator
import flow.FlowCoordinator

class RedesignAddFoodSpeechActivity : AddFoodSpeechActivity() {

    private lateinit var progress : LinearProgressIndicator

    /**
     * Reads progress, which is only assigned in onCreate, so calling this earlier throws
     * UninitializedPropertyAccessException. A null speechSearchView throws at the !! operator.
     */
    override fun getSkinnableChildren(): List<View> =
        listOf(
            findViewById<View>(R.id.toolbar),
            speechSearchView!!,
            progress
        )

    override fun initSpeechSearchView() {
        speechSearchView = RedesignSpeechSearchView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpToolbarTitle(R.string.add_food, null, true)
        progress = findViewById(R.id.progress)
        readAndApplySkin()

        speechSearchView?.onContinueButtonClicked {
            FlowCoordinator.proceed(this)
        }

        // asLiveData ties each flow to this activity's lifecycle, so visibility updates reach the
        // views only while it is at least started.
        viewModel.continueButtonVisibility.asLiveData().observe(this) {
            speechSearchView?.setContinueButtonVisibility(it)
        }

        viewModel.loadingVisibility.asLiveData().observe(this) {
            progress.visibility = it
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    /**
     * Only logs a success end event with the number of foods found, so an empty list logs zero.
     */
    override fun onFoodResultSuccess(foods: ArrayList<GKFood>) {
        logEndEvent(EventLoggingConstants.SpeechStatus.SUCCESS, foods.size)
    }

    /**
     * Asks the view model for a fresh bundle on every read rather than caching one.
     */
    val foodBundle: Bundle
        get() = viewModel.getFoodBundle()
}
