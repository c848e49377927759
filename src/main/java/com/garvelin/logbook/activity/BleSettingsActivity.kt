/*
 * Shows the Bluetooth settings layout under a toolbar and closes itself when the enable-Bluetooth
 * request comes back cancelled.
 */
package com.garvelin.logbook.activity

import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging


@TargetApi(18)
class BleSettingsActivity : LogbookBaseActivity() {
    override fun getSkinnableChildren(): List<View> {
        // Only the toolbar is returned for skinning.
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled enable-Bluetooth result finishes this screen. Other request codes and
        // results get only the base handling.
        if (requestCode == IntentConstants.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The logger is assigned before the layout is inflated.
        logger = Logging.getLoggerForThisClass()
        setContentView(R.layout.ble_activity)
        setUpToolbarTitle(R.string.settings_ble, isRedesign = isRedesign)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns false even when the home button is handled.
        return false
    }
}
