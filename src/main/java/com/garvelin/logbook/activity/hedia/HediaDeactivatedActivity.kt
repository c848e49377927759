/*
 * Shows the deactivated state of the bolus calculator, using the same layout as
 * HediaErrorActivity. It forces RedesignSkin, sets the toolbar title and routes the close menu to
 * the redesign handler. It fills the info view with the deactivated message.
 */
package com.garvelin.logbook.activity.hedia

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.hedia.HediaInfoView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.RedesignSkin

class HediaDeactivatedActivity : LogbookBaseActivity() {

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
        findViewById<HediaInfoView>(R.id.hediaInfoView).setDeactivatedInfo()
        // The shared layout has a return button that HediaErrorActivity uses. Here it is set to
        // GONE, so it is hidden and takes no space.
        findViewById<View>(R.id.returnToGarvelin).visibility = View.GONE
    }
}
