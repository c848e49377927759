/*
 * Sets up the library's ready-to-sync screen for this app. It first stores itself in MainActivity
 * so the tutorial video screen can close it. It then gives the page a sync starter and a meter
 * filter.
 */
package com.garvelin.logbook.activity.tutorials

import com.garvelin.library.activity.ReadyToSyncActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.utility.FilterUtility
import com.garvelin.logbook.viewmodel.tutorials.LogbookReadyToSyncActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LogbookReadyToSyncActivity : ReadyToSyncActivity() {

    private val viewModel: LogbookReadyToSyncActivityViewModel by viewModel()

    override fun initializeSubclass() {
        MainActivity.readyToSyncActivity = this
        mTutorialVideoActivityClass = viewModel.tutorialVideoActivityClass
        // A missing caller counts as HOME, so the starter gets true unless the page names some
        // other caller.
        val runnable = LogbookMsbTutorialActivity.LogbookSyncStarter(
                this, if (mPageBleReadyToSync.caller == null) true else mPageBleReadyToSync.caller === ReadyToSyncActivity.Caller.HOME)
        mPageBleReadyToSync.setSyncRunnable(runnable)
        mPageBleReadyToSync.setMeterListPredicate(FilterUtility.getDevicesPredicate())
    }

    override fun readIntentExtras() {}
}
