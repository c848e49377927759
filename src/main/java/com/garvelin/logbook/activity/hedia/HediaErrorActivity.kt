/*
 * Shows the no-internet state of the bolus calculator, using the same layout as
 * HediaDeactivatedActivity. The skin, toolbar and close-menu setup match that screen. setupViews
 * is where they differ: the info view gets the no-internet message, and the return button stays
 * visible and advances the flow.
 */
package com.garvelin.logbook.activity.hedia

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.hedia.HediaInfoView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.RedesignSkin
import flow.FlowCoordinator

class HediaErrorActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_hedia_error)

        skin = RedesignSkin
        setUpToolbarTitle(R.string.bolus_calculator, null, true)
        this.readAndApplySkin()

        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return this.onOptionsItemSelectedRedesign(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupViews(){
        findViewById<HediaInfoView>(R.id.hediaInfoView).setNoInternetInfo()
        // The button passes this activity to FlowCoordinator.proceed, the same call the onboarding
        // screen uses to move on.
        findViewById<GarvelinButton>(R.id.returnToGarvelin).setOnClickListener {
            FlowCoordinator.proceed(this)
        }
    }
}
