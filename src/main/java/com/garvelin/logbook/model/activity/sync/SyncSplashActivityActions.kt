/*
 * Sealed set of commands for a sync splash screen: show or hide progress, refresh or replace the
 * device list, start activities or flows with optional request codes, and show generic dialogs. A
 * `when` expression over these subclasses must handle every case, so adding a subclass forces each
 * such branch to be updated.
 */
package com.garvelin.logbook.model.activity.sync

import android.content.Intent
import android.os.Bundle
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem
import flow.Flow

sealed class SyncSplashActivityActions {
    object ShowProgressDialog : SyncSplashActivityActions()
    object HideProgressDialog : SyncSplashActivityActions()
    object RefreshList : SyncSplashActivityActions()

    class UpdateList(val devices: List<SyncDeviceAdapterListItem.DeviceView>) :
        SyncSplashActivityActions()

    object ShowAvivaAlreadyPairedDialog : SyncSplashActivityActions()
    class StartActivity(val clazz: Class<*>, val intent: Intent) : SyncSplashActivityActions()
    class StartActivityForResult(
        val clazz: Class<*>,
        val intent: Intent,
        val requestCode: Int
    ) : SyncSplashActivityActions()

    class StartFlow(val flow: Flow, val bundle: Bundle) : SyncSplashActivityActions()
    /**
     * Unlike StartFlow, the bundle here may be null.
     */
    class StartFlowForResult(
        val flow: Flow,
        val bundle: Bundle?,
        val requestCode: Int
    ) : SyncSplashActivityActions()

    /**
     * Each button's text and callback default to null and can be set independently of the other
     * button.
     */
    class ShowDialog(
        val title: String,
        val message: String,
        val positiveBtnText: String? = null,
        val positiveBtnAction: (() -> Unit)? = null,
        val negativeBtnText: String? = null,
        val negativeBtnAction: (() -> Unit)? = null
    ) : SyncSplashActivityActions()

}
