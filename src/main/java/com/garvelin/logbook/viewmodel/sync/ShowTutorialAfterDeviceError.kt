/*
 * Restarts device sync on the instructions tutorial screen after a device error, using the device
 * type and event guid from the result Intent's extras; if either extra is missing, nothing
 * happens.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.os.Build
import com.garvelin.library.tutorial.TutorialSelectedScreen
import com.garvelin.library.ui.skin.Skin
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.syncdevicetypes.SyncDeviceType

internal fun SyncSplashViewModel.showTutorialAfterDeviceError(
    data: Intent?,
    context: Context,
    skin: Skin?
) {
    // On API 33 and later the typed getSerializable overload is used; older versions use the
    // deprecated call with a safe cast, so a value of another type gives null and returns early.
    val syncDeviceType = data?.extras?.let { bundle ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable("sync_device_type", SyncDeviceType::class.java)
        } else {
            @Suppress("DEPRECATION") bundle
                .getSerializable("sync_device_type") as? SyncDeviceType?
        }
    } ?: return
    val eventGuid = data.extras?.getString("event_guid") ?: return

    syncDevice(context, StoredSyncDeviceType(context, syncDeviceType, eventGuid), skin, TutorialSelectedScreen.INSTRUCTIONS)
}
