/*
 * Builds a one-node flow that opens the device list with sync_flow set, then finishes with
 * RESULT_OK and that screen's result intent.
 */
package com.garvelin.logbook.flows

import android.app.Activity
import android.content.Context
import com.garvelin.logbook.activity.sync.DeviceListActivity
import flow.flow

fun Context.syncSingleDeviceTypeFlow() =
    flow {
        setOrigin("deviceList")
        "deviceList".marks(post(DeviceListActivity::class.java) {
            putBoolean("sync_flow", true)
        }).followedBy { f, activity ->
            f.finishWithResult(Activity.RESULT_OK, activity.resultIntent)
        }
    }
