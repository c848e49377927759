/*
 * Routes the CareLink tutorial between its tabs: each call to nextFragment moves from the current
 * tab to the next one. The serial tab starts a USB sync from the view model's intent. The login
 * tabs lead through device list to device chosen, where a server sync is started before the
 * activity reports RESULT_OK and closes.
 */
package com.garvelin.logbook.activity.tutorials

import com.garvelin.library.activity.CareLinkActivity
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.viewmodel.tutorials.LogbookCarelinkActivityViewModel
import com.garvelin.serversync.ServerSyncUtility
import org.koin.androidx.viewmodel.ext.android.viewModel

class LogbookCarelinkActivity : CareLinkActivity() {

    val viewModel: LogbookCarelinkActivityViewModel by viewModel()

    override fun nextFragment(tab: Tab) {
        when (tab) {
            Tab.SERIAL -> {
                startCarelinkUSBSync()
            }
            Tab.LOGIN -> {
                goToFragment(Tab.LOGIN_SUCCESS)
            }
            Tab.LOGIN_SUCCESS -> {
                goToFragment(Tab.DEVICE_LIST)
            }
            Tab.DEVICE_LIST -> {
                goToFragment(Tab.DEVICE_CHOSEN)
            }
            Tab.DEVICE_CHOSEN -> {
                val listener = LogbookServerSyncUtility.Listener(this)
                ServerSyncUtility.sync(this, null, listener)
                setResult(RESULT_OK)
                finish()
            }
            else -> {
                // Every tab not listed, SIGNUP included, leads to SIGNUP.
                goToFragment(Tab.SIGNUP)
            }
        }
    }

    override fun startCarelinkUSBSync() {
        startActivity(viewModel.intent)
    }
}
