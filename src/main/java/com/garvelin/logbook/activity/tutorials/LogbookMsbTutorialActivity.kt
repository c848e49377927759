/*
 * Connects the MSB tutorial to this app. Continuing updates device preferences, sends the view
 * model's broadcast and closes with RESULT_OK. The sync runnable requests a sync only when not
 * opened from settings. The cable and BLE success pages list only the meters passed by
 * FilterUtility's predicate.
 */
package com.garvelin.logbook.activity.tutorials

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garvelin.library.activity.MsbTutorialActivity
import com.garvelin.library.tutorial.PageCable
import com.garvelin.library.tutorial.msb.PageBleScanSuccess
import com.garvelin.library.tutorial.msb.PageBleTurnOn
import com.garvelin.logbook.utility.FilterUtility
import com.garvelin.logbook.viewmodel.tutorials.LogbookMsbTutorialActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LogbookMsbTutorialActivity : MsbTutorialActivity() {

    val viewModel: LogbookMsbTutorialActivityViewModel by viewModel()

    override fun getContinueButtonRunnable() =
        Runnable {
            viewModel.updateDevicePreferences(mStartWithBleSpecific, mDevice)
            sendBroadcast(viewModel.broadcastIntent)
            setResult(RESULT_OK)
            finish()
        }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mReadyToSyncActivityClass = viewModel.readyToSyncActivityClass
        // Not being called from settings is treated as being opened from home, which makes the
        // runnable broadcast a sync request.
        setSyncRunnable(LogbookSyncStarter(this, !mCalledFromSettings))
        // OK is the default result, so every exit reports OK unless onBackPressed replaces it with
        // RESULT_CANCELED.
        setResult(RESULT_OK)
    }

    override fun setupPageCable(page: PageCable) {
        page.setMeterListPredicate(FilterUtility.getDevicesPredicate())
    }

    override fun setupPageBleTurnOn(page: PageBleTurnOn) {
        // Nothing for logbook
    }

    override fun setupPageBleScanSuccess(page: PageBleScanSuccess) {
        // The done button runs the same sync runnable set in onCreate.
        page.setDoneButtonRunnable(mSyncRunnable)
        page.setMeterListPredicate(FilterUtility.getDevicesPredicate())
    }

    /**
     * Ends the tutorial with RESULT_OK; when mIsCalledFromHome is true, it first broadcasts the
     * "garvelin_action_start_sync" action.
     */
    class LogbookSyncStarter(
        private val mActivity: Activity,
        private val mIsCalledFromHome: Boolean,
    ) : Runnable {
        override fun run() {
            if (mIsCalledFromHome) {
                mActivity.sendBroadcast(Intent().apply { action = "garvelin_action_start_sync" })
            }
            mActivity.setResult(Activity.RESULT_OK)
            mActivity.finish()
        }
    }
}
