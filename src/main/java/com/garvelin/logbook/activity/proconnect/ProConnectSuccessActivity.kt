/*
 * Shows the confirmation screen after a care team connection. The body text names the team taken
 * from the launching intent. Both Done and the toolbar Home button hand control back to the flow
 * coordinator rather than simply closing the screen.
 */
package com.garvelin.logbook.activity.proconnect

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator

class ProConnectSuccessActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> {
        return listOf<View>(findViewById(R.id.toolbar), findViewById(R.id.bDone))
    }

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        setContentView(R.layout.activity_proconnect_success)
        readAndApplySkin()

        setUpToolbarTitle(R.string.add_care_team, isRedesign = isRedesign)

        findViewById<Button>(R.id.bDone).setOnClickListener {
            FlowCoordinator.proceed(this)
        }

        // Uses the intent's "proconnectTeamName" extra; if the extra is absent, null is passed to
        // the format string.
        findViewById<TextView>(R.id.tvBody).text = getString(R.string.you_are_sharing_data_with, intent?.getStringExtra("proconnectTeamName"))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home advances the flow like Done, instead of going back.
            android.R.id.home -> FlowCoordinator.proceed(this)
        }
        return false
    }
}
