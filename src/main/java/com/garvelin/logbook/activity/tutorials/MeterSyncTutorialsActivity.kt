/*
 * Shows the meter sync tutorials screen. It inflates the layout, applies the skin to the toolbar,
 * sets the title, then fills the list from SyncTutorialsAdapter.
 */
package com.garvelin.logbook.activity.tutorials

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.SyncTutorialsAdapter
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign

class MeterSyncTutorialsActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meter_sync_tutorials_activity)

        // Called after setContentView, because getSkinnableChildren looks up the toolbar in the
        // inflated layout.
        readAndApplySkin()

        setUpToolbarTitle(R.string.meter_sync_tutorials, isRedesign = this.isRedesign)

        val listView = findViewById<ListView>(R.id.meterSyncTutorialsList)
        listView.adapter = SyncTutorialsAdapter(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns false even for the home button, after handling that button as a back press.
        return false
    }
}
