/*
 * Models each row of the request sync list. Each subclass fixes its viewType to one of the
 * adapter's constants. Device names and instructions are string resource ids, resolved by the
 * holders.
 */
package com.garvelin.logbook.adapter.request_sync

import androidx.annotation.StringRes

sealed class RequestSyncItem(val viewType: Int) {
    data class Header(@StringRes val deviceName: Int) : RequestSyncItem(RequestSyncAdapter.VIEW_TYPE_HEADER)
    data class Device(val guid: String, @StringRes val deviceName: Int, val serialNumber: String, val lastSync: RequestSyncDeviceLastSync) : RequestSyncItem(RequestSyncAdapter.VIEW_TYPE_DEVICE)
    data class Instructions(@StringRes val deviceName: Int, @StringRes val instructions: Int) : RequestSyncItem(RequestSyncAdapter.VIEW_TYPE_INSTRUCTIONS)
    /**
     * The footer carries no data, so one shared instance serves every list.
     */
    object Footer : RequestSyncItem(RequestSyncAdapter.VIEW_TYPE_FOOTER)
}
