/*
 * Shows the profile screen with a back button, inflates the close menu and hands item taps to
 * onOptionsItemSelectedRedesign from the base activity. Unlike DevicesActivity, it leaves the skin
 * field unchanged before calling readAndApplySkin.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle

class ProfileActivity: LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_profile)
        setUpToolbarTitle(R.string.profile, showBackButton = true)
        readAndApplySkin()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }
}
