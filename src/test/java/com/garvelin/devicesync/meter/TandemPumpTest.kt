package com.garvelin.devicesync.meter

import com.garvelin.devicesync.metersync.PumpSyncParameters
import com.garvelin.devicesync.testdevices.InsulinPumpLink
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The t:slim's replies read by the app's own parser. Log entries can't be asked for over the link (see
 * UsbSyncManagerTest), so after the sync the pump's log parser is handed the entries themselves.
 */
@RunWith(RobolectricTestRunner::class)
class TandemPumpTest {

    /** The pump lists its active profile (2) first; both profiles log a bolus segment, profile 1 before it. */
    @Test
    fun profilesWithBolusSegmentsGiveTheActiveOnesBolusSettings() {
        val link = InsulinPumpLink(profiles = listOf(2, 1))
        val wire = DexcomReceiverSyncTest.Wire()
        val pump = TandemPump(wire, SyncDeviceType.TANDEM_TSLIM)
        pump.onSyncStart()
        val buffer = ByteArray(4096)
        while (wire.result == null && wire.error == null && wire.sent.isNotEmpty()) {
            link.onHostBytes(wire.sent.removeFirst())
            val count = link.read(buffer, 0, buffer.size, 100)
            if (count > 0) pump.onBytesReceived(buffer.copyOf(count))
        }
        val parseLogEntry = TandemPump::class.java.getDeclaredMethod("parseLogEntry", ByteArray::class.java).apply { isAccessible = true }
        // A time-dependent segment (0x44) with the basal bit clear: profile, then ISF above target 110.
        for ((profile, isf) in listOf(1 to 50, 2 to 40)) {
            val fields = InsulinPumpLink.fields(profile shl 24, 0, (isf shl 16) or 110, 10)
            parseLogEntry.invoke(pump, ByteArray(45).also { it[9] = 0x44; fields.copyInto(it, 23) })
        }

        assertNull(wire.error)
        val bolusSettings = (wire.result as PumpSyncParameters).settings.bolusSettings
        assertEquals(listOf(40), bolusSettings.isfSegments.map { it.insulinSensitivityFactor })
    }
}
