/*
 * Keeps the list of pens shown on a sync request screen and turns BLE broadcast events into status
 * changes for single devices. refresh loads matching pens from the pen DAO into the devices state
 * flow. getItems wraps that list with a header, instructions and a footer for display, and the
 * onBle handlers rewrite one entry's lastSync by serial number. The init collector watches the
 * same flow and emits ShowDoneButton whenever every listed device is Synced. initDevice must run
 * before refresh or getItems, and all edits to the list go through one mutex.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.request_sync.RequestSyncDeviceLastSync
import com.garvelin.logbook.adapter.request_sync.RequestSyncItem
import com.garvelin.logbook.model.RequestSyncDevice
import com.garvelin.util.DateUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import java.util.Date

class RequestSyncViewModel : ViewModel(), KoinComponent, RequestSyncListener {
    /**
     * Set only by initDevice; reading it earlier, in refresh or while getItems' flow is collected,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var requestSyncDevice: RequestSyncDevice
    /**
     * No replay and no buffer: an action emitted while nothing collects is dropped, and an emit
     * with collectors suspends until each has received it.
     */
    private val _actions = MutableSharedFlow<RequestSyncActions>()
    val actions: SharedFlow<RequestSyncActions>
        get() = _actions.asSharedFlow()

    /**
     * Starts empty, so the init collector's first emission is ShowDoneButton(false); assigning a
     * list equal to the current one emits nothing.
     */
    private val devices = MutableStateFlow<List<RequestSyncItem.Device>>(emptyList())

    /**
     * Serializes the read-copy-write of devices in refresh and the onBle handlers, so two
     * broadcasts arriving together cannot drop each other's change.
     */
    private val lock = Mutex()

    init {
        devices // Whenever any single device lastSync is changed
            .onEach { devices ->
                val shouldShow =
                    devices.isNotEmpty() && devices.all { it.lastSync == RequestSyncDeviceLastSync.Synced }
                // An empty list yields false even though all() on an empty list is true.
                _actions.emit(RequestSyncActions.ShowDoneButton(shouldShow))
            }
            .launchIn(viewModelScope)
    }

    /**
     * Re-reads the pen row by guid to rebuild its relative time label; a guid with no row gives an
     * empty string.
     */
    private fun getDeviceLastSyncTimeStamp(context: Context, guid: String): String {
        val pen = DatabaseHelper.getHelper(context).getPenDao().queryBuilder().where()
            .eq("_id", guid).queryForFirst()
        return if (pen != null) getLastSyncedDiff(context, pen.lastSyncTimestamp) else ""
    }

    /**
     * Selects pens whose referenceDeviceId_ equals the chosen device type's name and which have
     * both a last sync time and a serial number. It leaves out guids stored as inactive or
     * recalled in AppPreferences. Each row becomes a Device labelled with the screen's deviceName,
     * and a null serial becomes empty.
     */
    private fun getInsulinPenDevices(context: Context): List<RequestSyncItem.Device> {
        return DatabaseHelper.getHelper(context).getPenDao()
            .queryBuilder()
            .where()
            .`in`("referenceDeviceId_", requestSyncDevice.syncDeviceType.name)
            .and().isNotNull("lastSyncTimestamp_").and()
            .notIn("_id", AppPreferences.getAllInactiveDevices(context).map { it.guid }).and()
            .notIn("_id", AppPreferences.getAllRecalledDevices(context).map { it.guid }).and()
            .isNotNull("serialNumber_").query()
            .map {
                RequestSyncItem.Device(
                    guid = it.guid,
                    deviceName = requestSyncDevice.deviceName,
                    serialNumber = it.serialNumber.orEmpty(),
                    lastSync = RequestSyncDeviceLastSync.RequestSyncDate(getLastSyncedDiff(context, it.lastSyncTimestamp))
                )
            }
    }

    /**
     * Builds a relative label by checking the largest unit first. Example: if DateUtil reports 0
     * days and 3 hours, the result is "3 " plus hours_ago, while exactly 1 hour uses the singular
     * hour_ago. Under a minute gives "<1 " with minute_ago, and a null date gives an empty string.
     */
    private fun getLastSyncedDiff(context: Context, date: Date?): String {
        var syncResult = ""
        if (date != null) {
            val differenceFromNow = DateUtil.getDifferenceInMillisFromNowGMT(date)
            val days = DateUtil.getDaysFromMillis(differenceFromNow)
            val hours = DateUtil.getHoursFromMillis(differenceFromNow)
            val minutes = DateUtil.getMinutesFromMillis(differenceFromNow)
            if (days >= 1) {
                syncResult = ">1 " + context.getString(R.string.day_ago)
            } else if (hours >= 1) {
                syncResult = hours.toString() + " " +
                        context.getString(if (hours > 1) R.string.hours_ago else R.string.hour_ago)
            } else if (minutes >= 1) {
                syncResult = minutes.toString() + " " +
                        context.getString(if (minutes > 1) R.string.minutes_ago else R.string.minute_ago)
            } else {
                syncResult = "<1 " + context.getString(R.string.minute_ago)
            }
        }
        return syncResult
    }

    /**
     * Maps the broadcast's ble_meter_address extra to a stored serial number, and a missing extra
     * is looked up as an empty address. A null result makes each caller ignore the event.
     */
    private fun getSerialNumberFromIntent(context: Context, intent: Intent): String? {
        return BleMeterStorageManager.getSerialNumberForAddress(
            context,
            intent.getStringExtra("ble_meter_address") ?: ""
        )
    }

    /**
     * Recomputes the whole display list on each devices emission: the header first, then devices
     * in query order, then instructions and the footer. An empty device list therefore still
     * yields three rows.
     */
    fun getItems(): Flow<List<RequestSyncItem?>> {
        return devices.map {
            val items: MutableList<RequestSyncItem?> = ArrayList()
            items.add(RequestSyncItem.Header(requestSyncDevice.deviceName))
            items.addAll(it)
            items.add(
                RequestSyncItem.Instructions(
                    requestSyncDevice.deviceName,
                    requestSyncDevice.deviceInstructions
                )
            )
            items.add(RequestSyncItem.Footer)
            items
        }
    }

    /**
     * Marks the first device with a matching serial as Synced, which may turn on the done button
     * through the init collector; a serial not in the list changes nothing.
     */
    fun onBleCompleted(context: Context, intent: Intent) {
        viewModelScope.launch {
            lock.withLock {
                val serialNumber = getSerialNumberFromIntent(context, intent) ?: return@launch
                val currentDevices = devices.value.toMutableList()
                val deviceIndex = currentDevices.indexOfFirst { it.serialNumber == serialNumber }
                if (deviceIndex >= 0) {
                    currentDevices[deviceIndex] = currentDevices[deviceIndex].copy(
                        lastSync = RequestSyncDeviceLastSync.Synced
                    )
                    devices.value = currentDevices
                }
            }
        }
    }

    /**
     * On error the device leaves its current state and shows its stored last sync time again, read
     * fresh from the database by guid.
     */
    fun onBleError(context: Context, intent: Intent) {
        viewModelScope.launch {
            lock.withLock {
                getSerialNumberFromIntent(context, intent) ?: return@launch
                val serialNumber = getSerialNumberFromIntent(context, intent) ?: return@launch
                val currentDevices = devices.value.toMutableList()
                val deviceIndex = currentDevices.indexOfFirst { it.serialNumber == serialNumber }
                if (deviceIndex >= 0) {
                    currentDevices[deviceIndex] = currentDevices[deviceIndex].let {
                        it.copy(
                            lastSync = RequestSyncDeviceLastSync.RequestSyncDate(
                                getDeviceLastSyncTimeStamp(
                                    context,
                                    it.guid
                                )
                            )
                        )
                    }
                    devices.value = currentDevices
                }
            }
        }
    }

    /**
     * Sets the matching device to Syncing, which keeps the done button hidden until it and every
     * other device reach Synced.
     */
    fun onBleSyncStarted(context: Context, intent: Intent) {
        viewModelScope.launch {
            lock.withLock {
                val serialNumber = getSerialNumberFromIntent(context, intent) ?: return@launch
                val currentDevices = devices.value.toMutableList()
                val deviceIndex = currentDevices.indexOfFirst { it.serialNumber == serialNumber }
                if (deviceIndex >= 0) {
                    currentDevices[deviceIndex] = currentDevices[deviceIndex].copy(
                        lastSync = RequestSyncDeviceLastSync.Syncing
                    )
                    devices.value = currentDevices
                }
            }
        }
    }

    override fun onOpenDeviceList() {
        viewModelScope.launch {
            _actions.emit(RequestSyncActions.OpenDeviceList)
        }
    }

    /**
     * Only insulin pen types are queried. Any other type, or a query with no rows, emits
     * NoDevicesFound and leaves the current list as it was.
     */
    fun refresh(context: Context) {
        viewModelScope.launch {
            lock.withLock {
                val list = if (requestSyncDevice.syncDeviceType.isInsulinPen()) {
                    getInsulinPenDevices(context)
                } else emptyList()
                if (list.isNotEmpty()) {
                    devices.value = list
                } else {
                    _actions.emit(RequestSyncActions.NoDevicesFound)
                }
            }
        }
    }

    /**
     * Must be called before refresh or before collecting getItems; calling it again replaces the
     * device used by later queries and later item rebuilds.
     */
    fun initDevice(requestSyncDevice: RequestSyncDevice) {
        this.requestSyncDevice = requestSyncDevice
    }

}
