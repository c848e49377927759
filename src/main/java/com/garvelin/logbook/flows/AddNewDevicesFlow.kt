/*
 * Runs a two-screen device setup: a device-type selection screen, then a device list, both opened
 * with sync_flow set and with the skin only when one is given. If no type was picked, the flow
 * terminates with RESULT_OK. Otherwise it moves to the "deviceList" step, which receives the
 * chosen types and finishes with its own result intent.
 */
package com.garvelin.logbook.flows

import android.app.Activity
import android.content.Context
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import flow.Flow
import flow.flow

fun Context.addNewDevicesFlow(skin: Skin? = null): Flow = flow {
    // The origin name matches the first marks label, so the flow starts on the type selection
    // screen.
    setOrigin("deviceTypeSelection")
    followedBy(
        marks("deviceTypeSelection", post(FtueDeviceTypeSelectionActivity::class.java) {
            putBoolean("sync_flow", true)
            if (skin != null) putSerializable("skin", skin)
        })
    ) { f: Flow, a: FtueDeviceTypeSelectionActivity ->
        // Leave the flow when no device type was picked.
        if (a.noDevicesSelected) f.terminate(Activity.RESULT_OK, null) else "deviceList"
    }
    followedBy(
        marks("deviceList", post(DeviceListActivity::class.java) {
            putBoolean("sync_flow", true)
            if (skin != null) putSerializable("skin", skin)
            // Pass the chosen device types on to the device list.
            withExtras { it: FtueDeviceTypeSelectionActivity -> it.getDeviceTypeBundle(false) }
        })
    ) { f: Flow, a: DeviceListActivity ->
        f.finishWithResult(Activity.RESULT_OK, a.resultIntent)
    }
}
