/*
 * Lists one-off commands a device list screen can receive: show a dialog to pick a device's sync
 * type, replace the list items, or show an Ascensia transport dialog for a device.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.data.models.device.DeviceList
import com.garvelin.logbook.adapter.DeviceListAdapter
import com.garvelin.syncdevicetypes.SyncDeviceType

sealed class DeviceListAction {
	data class ShowSelectDeviceTypeDialog(val syncDeviceType: SyncDeviceType, val device: DeviceList.Device) : DeviceListAction()
	data class DeviceListUpdate(val items: List<DeviceListAdapter.DeviceListItem>) : DeviceListAction()
	data class ShowAscensiaTransportTypeDialog(val device: DeviceList.Device) : DeviceListAction()
}
