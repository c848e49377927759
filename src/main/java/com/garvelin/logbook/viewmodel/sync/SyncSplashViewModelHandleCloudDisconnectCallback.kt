/*
 * Reacts to the outcome of a cloud disconnect request. On success it downloads the cloud
 * connection list again, and only in that download's callback removes the device and hides the
 * progress dialog; on failure it hides the dialog and shows a generic error.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.sync.SyncSplashActivityActions
import com.garvelin.logbook.viewmodel.send

class SyncSplashViewModelHandleCloudDisconnectCallback(
    private val context: Context,
    private val viewModel: SyncSplashViewModel,
    private val storedSyncDeviceType: StoredSyncDeviceType
) : (Boolean, Throwable?) -> Unit {
    override fun invoke(success: Boolean, throwable: Throwable?) {
        if (success) {
            // The callback's result arguments are not checked, so the device is removed whatever
            // syncResult holds.
            DeviceListManager.downloadCloudConnections(context) { syncResult, _ ->
                viewModel.removeDevice(
                    context,
                    StoredSyncDeviceType(context, storedSyncDeviceType.syncDeviceType, storedSyncDeviceType.guid)
                )
                // Hidden after removeDevice, so the progress dialog stays up until removal has
                // been requested.
                viewModel.action.send(SyncSplashActivityActions.HideProgressDialog)
            }
        } else {
            viewModel.action.send(SyncSplashActivityActions.HideProgressDialog)
            viewModel.showDialog(R.string.error, R.string.something_went_wrong_please_try_again)
        }
    }
}
