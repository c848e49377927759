/*
 * Handles the response to an iGlucose disconnect request. An error shows a dialog and leaves local
 * state as it is; success removes the serial number from app preferences and then removes the
 * device through the view model.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener

class SyncSplashViewModelDisconnectIGlucoseListener(
    private val context: Context,
    private val serialNumber: String,
    private val viewModel: SyncSplashViewModel,
    private val storedSyncDeviceType: StoredSyncDeviceType
) : ApiListener<Void?>() {
    override fun onPreExecute() {}

    override fun onError(e: Throwable?) {
        viewModel.showDialog(R.string.iglucose_device, R.string.iglucose_disconnect_error)
    }

    override fun onSuccess(result: Void?) {
        AppPreferences.removeConnectedIGlucoseDevice(context, serialNumber)
        // A new StoredSyncDeviceType is built from the stored type and guid rather than passing
        // the stored instance.
        viewModel.removeDevice(
            context,
            StoredSyncDeviceType(context, storedSyncDeviceType.syncDeviceType, storedSyncDeviceType.guid)
        )
    }
}
