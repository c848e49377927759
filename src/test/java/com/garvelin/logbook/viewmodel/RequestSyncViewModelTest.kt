/*
 * Checks that the request-sync view model lists a stored pen with its last sync time, and marks
 * the pen synced once a BLE sync completes for the address linked to the pen's serial number. The
 * pen row and the address-to-serial link are stored before the view model is built. Actions are
 * collected on the main dispatcher, initDevice and then refresh fill the items, and the main
 * looper is idled so queued work runs. onBleCompleted with the same address must turn the row into
 * Synced and make ShowDoneButton(true) the last action.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.adapter.request_sync.RequestSyncDeviceLastSync
import com.garvelin.logbook.adapter.request_sync.RequestSyncItem
import com.garvelin.logbook.model.RequestSyncDevices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RequestSyncViewModelTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aPenThatFinishesItsSyncIsMarkedSyncedAndDoneShows() {
        val device = RequestSyncDevices.ALL_DEVICES.first()
        val pen = GKInsulinPen().apply {
            // The pen belongs to the first device in ALL_DEVICES because its referenceDeviceId_ is
            // that device's sync type name.
            referenceDeviceId_ = device.syncDeviceType.name
            serialNumber_ = "PEN-1"
            // The last sync is three hours before now (3 × 3,600,000 ms), so the row is expected
            // to read "3 " followed by the hours_ago string.
            lastSyncTimestamp_ = Date(System.currentTimeMillis() - 3 * 3_600_000L)
        }
        DatabaseHelper.getHelper(context).createOrUpdate(context, pen)
        // This links the BLE address to PEN-1, and the completion intent below names the same
        // address.
        BleMeterStorageManager.putSerialNumberForAddress(context, "AA:BB:CC:DD:EE:FF", "PEN-1")

        val viewModel = RequestSyncViewModel()
        val actions = mutableListOf<RequestSyncActions>()
        // Collection starts before initDevice and refresh, so the actions they emit are recorded
        // in the list.
        viewModel.actions.onEach { actions.add(it) }.launchIn(CoroutineScope(Dispatchers.Main.immediate))
        viewModel.initDevice(device)
        viewModel.refresh(context)
        shadowOf(Looper.getMainLooper()).idle()
        // The test reads the first list the items flow emits and expects the pen's device row at
        // index 1.
        val row = runBlocking { viewModel.getItems().first() }[1] as RequestSyncItem.Device
        assertEquals("PEN-1", row.serialNumber)
        assertEquals(RequestSyncDeviceLastSync.RequestSyncDate("3 " + context.getString(com.garvelin.logbook.R.string.hours_ago)), row.lastSync)

        // The "ble_meter_address" extra carries the address that was linked to PEN-1 above.
        viewModel.onBleCompleted(context, Intent().putExtra("ble_meter_address", "AA:BB:CC:DD:EE:FF"))
        shadowOf(Looper.getMainLooper()).idle()

        val synced = runBlocking { viewModel.getItems().first() }[1] as RequestSyncItem.Device
        assertEquals(RequestSyncDeviceLastSync.Synced, synced.lastSync)
        // Only the latest recorded action is checked, so earlier actions may be anything.
        assertEquals(RequestSyncActions.ShowDoneButton(true), actions.last())
    }
}
