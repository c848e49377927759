/*
 * Supplies the start-sync broadcast Intent and the ready-to-sync activity class, and records that
 * a device's first sync and, in some cases, its USB cable tutorial are done.
 */
package com.garvelin.logbook.viewmodel.tutorials

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.activity.tutorials.LogbookReadyToSyncActivity
import com.garvelin.syncdevicetypes.SyncDeviceType

import app.preferences.AppPreferences

class LogbookMsbTutorialActivityViewModel(private val context: Context) : ViewModel() {

    val broadcastIntent = Intent().apply {
        action = "garvelin_action_start_sync"
    }
    val readyToSyncActivityClass = LogbookReadyToSyncActivity::class.java


    fun updateDevicePreferences(completed: Boolean, device: SyncDeviceType) {
        // The USB cable tutorial flag is cleared only when completed is false and the device uses
        // USB. The first-sync flag is cleared in every case.
        if (!completed && device.usesUsb()) {
            AppPreferences.setShowUsbCableTutorial(context, device, false)
        }
        SyncDeviceStorageManager.putFirstSync(context, device, false)
    }
}
