package com.garvelin.devicesync.meter

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.DatabasePasswordProvider
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.devicesync.metersync.CgmSyncParameters
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.devicesync.testdevices.DexcomReceiver
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.exception.MeterSyncException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** The CGM receiver's page protocol read by the app's own parser, as the USB port hands it frames. */
@RunWith(RobolectricTestRunner::class)
class DexcomReceiverSyncTest {

    /** Records what the device class sends and how its sync ends; TandemPumpTest uses it too. */
    internal class Wire : SyncHandler {
        val sent = ArrayDeque<ByteArray>()
        var result: DeviceSyncParameters? = null
        var error: MeterSyncException? = null
        override fun getContext(): Context = RuntimeEnvironment.getApplication()
        override fun onComplete(parameters: DeviceSyncParameters) { result = parameters }
        override fun onProgressChanged(numSynced: Int, totalBytes: Int, progressStage: Int) {}
        override fun onError(e: MeterSyncException) { error = e }
        override fun outputAsCommand(bytes: ByteArray, offset: Int, expectedResultLength: Int) { sent += bytes }
        override fun outputDirect(bytes: ByteArray) { sent += bytes }
        override fun outputDirect(bytes: ByteArray, charateristic: BluetoothGattCharacteristic?) { sent += bytes }
        override fun checkUnits(meterUnits: BloodGlucoseUnits?) = true
        override fun getTransportType() = TransportType.USB
    }

    @Test
    fun receiverPagesBecomeCgmReadings() {
        val receiver = DexcomReceiver(serialNumber = "SM41234567", egvs = listOf(Triple(600, 120, 0x04), Triple(300, 135, 0x04)),
            meterReadings = listOf(Pair(900, 110)))
        val result = sync(receiver, SyncDeviceType.DEXCOM_G5)
        assertEquals("SM41234567", result.device.serialNumber)
        assertEquals(listOf(120, 135), result.egvs.map { it.bgMgdl }.sorted())
        assertEquals(1, result.cgmMeterReadings.size)
    }

    /** A G4 receiver's 13-byte glucose records hold no transmitter time and are read as the others. */
    @Test
    fun g4ReceiverGlucoseIsRead() {
        val result = sync(DexcomReceiver(apiVersion = "2.0.0", egvs = listOf(Triple(600, 120, 0x04))), SyncDeviceType.DEXCOM_G4)
        assertEquals(listOf(120), result.egvs.map { it.bgMgdl })
    }

    /** Insulin is logged in hundredths of a unit: 205 is 2.05 units. */
    @Test
    fun insulinEventKeepsItsHundredths() {
        val result = sync(DexcomReceiver(events = listOf(Triple(300, 2, 205))), SyncDeviceType.DEXCOM_G5)
        assertEquals(listOf(2.05f), result.insulinEvents.map { it.insulin })
    }

    /** An event of a type the app doesn't know is skipped; the page's other events are still read. */
    @Test
    fun unknownEventTypeKeepsTheOtherEvents() {
        val result = sync(DexcomReceiver(carbs = listOf(Pair(900, 30)), events = listOf(Triple(300, 9, 1))), SyncDeviceType.DEXCOM_G5)
        assertEquals(listOf(30f), result.carbsEvents.map { it.carbs })
    }

    private fun sync(receiver: DexcomReceiver, type: SyncDeviceType): CgmSyncParameters {
        // The app's start hands the database its password and its migration (the library's).
        DatabaseHelper.setDatabasePasswordProvider(object : DatabasePasswordProvider {
            override fun getPassword(context: Context) = "test-password"
        })
        DatabaseHelper.setUpgradeHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpgradeHandler::class.java)) { _, _, _ -> null } as UpgradeHandler)
        val wire = Wire()
        val dexcom = Dexcom(wire, type)
        dexcom.onSyncStart()
        val buffer = ByteArray(4096)
        while (wire.result == null && wire.error == null && wire.sent.isNotEmpty()) {
            receiver.onHostBytes(wire.sent.removeFirst())
            val count = receiver.read(buffer, 0, buffer.size, 100)
            if (count > 0) dexcom.onBytesReceived(buffer.copyOf(count))
        }
        assertNull(wire.error)
        return wire.result as CgmSyncParameters
    }
}
