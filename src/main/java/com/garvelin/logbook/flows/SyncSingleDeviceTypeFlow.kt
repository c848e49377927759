package com.garvelin.logbook.flows

import android.app.Activity
import android.content.Context
import com.garvelin.logbook.activity.sync.DeviceListActivity
import flow.buildFlow
import flow.node
import flow.postLauncher

/**
 * A single-node flow. The device list's result intent is returned as this flow's OK result.
 */
fun Context.syncSingleDeviceTypeFlow() =
    buildFlow {
        node("deviceList")
        "deviceList".marks(postLauncher<DeviceListActivity> {
            putBoolean("sync_flow", true)
        }).followedBy { f, activity ->
            f.finishWithResult(Activity.RESULT_OK, activity.resultIntent)
        }
    }
