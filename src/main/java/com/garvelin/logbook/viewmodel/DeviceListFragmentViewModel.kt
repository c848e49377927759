/*
 * Keeps a device catalogue for a selectable list screen. It turns the devices into adapter rows
 * with brand dividers and selection flags, and publishes those rows, along with dialog requests,
 * through one replaying shared flow. setDeviceList fills the catalogue and filterBy narrows it
 * after a pause in typing. onDeviceSelected toggles a selection and sometimes asks for a dialog,
 * whose answer returns through onAscensiaTypeSelected or onSelectedDeviceType. All state is held
 * in mutable collections changed inside viewModelScope coroutines.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.hardware.UsbHelper
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.UserUtil
import com.garvelin.logbook.adapter.DeviceListAdapter
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.MockUtil

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent

class DeviceListFragmentViewModel : ViewModel(), DeviceListItemListener, KoinComponent {
    /**
     * When true, selection is single-choice: addDevice clears earlier picks before adding.
     */
    private var fromGoal: Boolean = false
    private val deviceList: MutableList<DeviceList.Device> = mutableListOf()
    val selectedDevices: MutableList<DeviceList.Device> = mutableListOf()
    /**
     * Read only while filterActive is true; setDeviceList clears both the list and the flag.
     */
    private val filteredDevices: MutableList<DeviceList.Device> = mutableListOf()
    /**
     * The same list instance goes into every DeviceListUpdate and is cleared and refilled in place
     * on each rebuild.
     */
    private val items = mutableListOf<DeviceListAdapter.DeviceListItem>()
    /**
     * Keyed by SyncDeviceType name; the entry is removed when that device is deselected.
     */
    val selectedDeviceTypes = mutableMapOf<String, SelectedDeviceType>()

    private var filterJob: Job? = null
    private var filterActive: Boolean = false
    // The list is emitted from the fragment's onViewCreated, before it collects (once started): the last action is replayed to it.
    private val _action = MutableSharedFlow<DeviceListAction>(replay = 1)

    /**
     * Resets the selection and the filter, so a new list always starts unfiltered with nothing
     * selected.
     */
    fun setDeviceList(list: List<DeviceList.Device>, isFromGoal: Boolean) {
        viewModelScope.launch {
            fromGoal = isFromGoal
            selectedDevices.clear()
            filteredDevices.clear()
            filterActive = false
            deviceList.clear()
            deviceList.addAll(list)
            emitUpdatedList()
        }
    }

    private suspend fun emitUpdatedList() {
        items.clear()
        items.addAll(
            getListItems(
                if (filterActive) filteredDevices else deviceList
            )
        )
        _action.emit(DeviceListAction.DeviceListUpdate(items))
    }

    fun filterBy(text: String) {
        setFilterJob(
            viewModelScope.launch {
                // Debounce typing before filtering
                delay(500L)
                // Each space-separated word is an OR term, so "acme one" keeps devices whose model
                // or brand contains either word. An empty text gives one empty word, which every
                // string contains, so all devices are kept.
                val filterArray = text.split(" ").toTypedArray()
                filteredDevices.clear()
                filterActive = true
                filteredDevices.addAll(deviceList.filter { device ->
                    filterArray.any {
                        device.model.contains(it, ignoreCase = true) ||
                                device.brand.contains(it, ignoreCase = true)
                    }
                })
                emitUpdatedList()
            }
        )
    }

    /**
     * A divider is added whenever the brand differs from the previous device's brand. Brands A, A,
     * B give Divider A, device, device, Divider B, device, so ungrouped input repeats dividers.
     * Dividers are skipped under tests.
     */
    private fun getListItems(list: List<DeviceList.Device>): List<DeviceListAdapter.DeviceListItem> {
        val newList = arrayListOf<DeviceListAdapter.DeviceListItem>()
        var currentBrand: String = ""

        list.forEach { device ->
            if (device.brand != currentBrand && !MockUtil.isRunningTest()) {
                newList.add(DeviceListAdapter.DividerItem(device.brand))
                currentBrand = device.brand
            }
            val deviceItem = DeviceListAdapter.DeviceItem(device)

            // Selection is matched by name, not by object, so every device sharing a selected name
            // shows as selected.
            if (selectedDevices.firstOrNull {
                    it.name == device.name
                } != null
            ) {
                deviceItem.selected = true
            }

            newList.add(deviceItem)
        }

        return newList
    }

    fun getAction(): SharedFlow<DeviceListAction> {
        return _action.asSharedFlow()
    }

    override fun onDeviceSelected(
        context: Context,
        deviceItem: DeviceListAdapter.DeviceItem
    ) {
        viewModelScope.launch {
            // Stays null when the name is null or is not a SyncDeviceType constant. Such devices
            // fall through to a plain addDevice.
            var syncDeviceType: SyncDeviceType? = null
            deviceItem.device.name?.let {
                try {
                    syncDeviceType = SyncDeviceType.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            val selectedDevice =
                selectedDevices.firstOrNull {
                    it.name == deviceItem.device.name
                }

            if (selectedDevice == null) {
                // Looks up the full catalogue rather than the filtered list, so a device can still
                // be found while a filter is active.
                deviceList.firstOrNull { device ->
                    device.name == deviceItem.device.name
                }?.let { device ->
                    // Selected Ascensia type
                    if (syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE) {
                        // handle transport types row
                        handleAscensia(context, device)
                    } else if (syncDeviceType?.hasMultipleDeviceType() == true) {
                        handleDeviceMultiTypes(device, syncDeviceType)
                    } else {
                        addDevice(device)
                    }
                }
            } else {
                // remove selected devices
                selectedDevices.remove(selectedDevice)
                syncDeviceType?.let {
                    selectedDeviceTypes.remove(it.name)
                }
                emitUpdatedList()
            }
        }
    }

    private suspend fun handleAscensia(context: Context, device: DeviceList.Device) {
        // The dialog is shown to users who cannot order hardware, and to users who can if the
        // phone supports USB host mode. Only a user who can order hardware on a phone without host
        // mode is added directly.
        if ((UsbHelper.deviceSupportsUsbHostMode(context) && UserUtil.canOrderHardware(context))
            || !UserUtil.canOrderHardware(context)
        ) {
            emitOneShot(DeviceListAction.ShowAscensiaTransportTypeDialog(device))
            return
        }
        addDevice(device)
    }

    private suspend fun handleDeviceMultiTypes(
        device: DeviceList.Device,
        syncDeviceType: SyncDeviceType
    ) {
        emitOneShot(DeviceListAction.ShowSelectDeviceTypeDialog(syncDeviceType, device))
    }

    /**
     * Clearing the replay cache after the dialog action keeps a re-subscribing collector from
     * reopening the dialog. Re-emitting items puts the list back in the replay slot.
     */
    private suspend fun emitOneShot(action: DeviceListAction) {
        _action.emit(action)
        _action.resetReplayCache()
        _action.emit(DeviceListAction.DeviceListUpdate(items))
    }

    private suspend fun addDevice(device: DeviceList.Device) {
        // Goal mode keeps at most one selected device.
        if (fromGoal) {
            selectedDevices.clear()
        }
        selectedDevices.add(device)
        emitUpdatedList()
    }

    fun onAscensiaTypeSelected(
        syncDeviceType: SyncDeviceType,
        device: DeviceList.Device
    ) {
        viewModelScope.launch {
            // Stores the chosen transport on the device object itself before it is added.
            device.nameAndroid = syncDeviceType.name
            addDevice(device)
        }
    }

    fun onSelectedDeviceType(
        syncDeviceType: SyncDeviceType,
        type: SelectedDeviceType,
        device: DeviceList.Device
    ) {
        viewModelScope.launch {
            selectedDeviceTypes[syncDeviceType.name] = type
            addDevice(device)
        }
    }

    /**
     * Cancelling the previous job during its 500 ms delay means only the last call within that
     * window filters, which is what makes the delay a debounce.
     */
    private fun setFilterJob(job: Job) {
        filterJob?.cancel()
        filterJob = job
    }
}
