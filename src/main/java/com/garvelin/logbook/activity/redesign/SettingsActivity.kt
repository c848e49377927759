/*
 * Hosts the settings screen. It sets the settings layout, titles the toolbar, skins only the
 * toolbar, and offers a close menu whose selections go to the shared redesign handler.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle

class SettingsActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren() = listOf<View>(
        findViewById<View>(R.id.toolbar)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setUpToolbarTitle(R.string.settings, null, true)
        readAndApplySkin()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every menu selection, including close, is delegated to onOptionsItemSelectedRedesign.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }
}
