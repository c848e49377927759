/*
 * Shows the devices screen with a back button and the close menu, and hands menu item taps to
 * onOptionsItemSelectedRedesign from the base activity. showInsuletDataDialog opens the consent
 * dialog for the INSULET source.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.RedesignSkin

class DevicesActivity: LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_devices)
        skin = RedesignSkin
        setUpToolbarTitle(R.string.devices, showBackButton = true)
        readAndApplySkin()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = onOptionsItemSelectedRedesign(item)

    fun showInsuletDataDialog() {
        showConsentDialogFragment(MainActivity.ConsentSource.INSULET)
    }
}
