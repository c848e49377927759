/*
 * Sync request actions: open the device list, report that none were found, or toggle the done
 * button.
 */
package com.garvelin.logbook.viewmodel

sealed class RequestSyncActions {
    object OpenDeviceList: RequestSyncActions()
    object NoDevicesFound: RequestSyncActions()
    data class ShowDoneButton(val show: Boolean = false): RequestSyncActions()
}
