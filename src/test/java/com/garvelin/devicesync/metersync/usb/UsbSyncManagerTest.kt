package com.garvelin.devicesync.metersync.usb

import android.hardware.usb.UsbConstants
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.devicesync.hardware.UsbHelper
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.MeterSyncParameters
import com.garvelin.devicesync.metersync.PumpSyncParameters
import com.garvelin.devicesync.testdevices.ContourUsbMeter
import com.garvelin.devicesync.testdevices.InsulinPumpLink
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.devicesync.testdevices.SyncSession
import com.garvelin.devicesync.testdevices.UsbDeviceModel
import com.garvelin.devicesync.testdevices.VerioMeter
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.UsbDeviceException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** USB syncs as the sync screen starts them, down to the rows SaveDeviceSyncData writes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class UsbSyncManagerTest {
    private val database get() = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication())

    @Test
    fun hidMeterReadingsAreSaved() {
        val meter = ContourUsbMeter(readings = listOf("201501020800" to 112, "201501021200" to 187))
        ShadowUsbLink.attach(meter, 6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        val session = SyncSession()

        MeterSyncManager(session).startSync(SyncDeviceType.BAYER_CONTOUR_USB, null, false)
        session.await()

        assertNull(session.error)
        assertTrue(session.saving)
        assertEquals("7390-1234567", (session.result as MeterSyncParameters).gkMeter.serialNumber)
        assertEquals(listOf(112, 187), database.readingDao.queryForAll().map { it.bgValue / 100 }.sorted())
        assertEquals("7390-1234567", database.meterDao.queryForAll().single().serialNumber)
    }

    @Test
    fun verioMeterReadingsAreSaved() {
        val meter = VerioMeter(readings = listOf(473_299_200 to 187, 473_270_400 to 112))
        ShadowUsbLink.attach(meter, 0x2766, 0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        val session = SyncSession()
        // The sync screen finds the plugged-in meter before it starts the sync.
        UsbHelper.initUsbHelper(RuntimeEnvironment.getApplication())
        UsbHelper.getInstance().detectAndSetSupportedDevice()

        MeterSyncManager(session).startSync(SyncDeviceType.VERIO, null, false)
        session.await()

        assertNull(session.error)
        assertEquals(listOf(112, 187), database.readingDao.queryForAll().map { it.bgValue / 100 }.sorted())
        assertEquals("VR123456", database.meterDao.queryForAll().single().serialNumber)
    }

    /**
     * The pump's log entries can't be asked for: the request's sequence number is written by
     * SignalUtility.appendBytesForUInt, whose bytes are blanked in the source. A pump with an empty
     * log still goes through identification, its profiles and the log size, and is saved.
     */
    @Test
    fun serialPumpIsIdentifiedAndSaved() {
        ShadowUsbLink.attach(InsulinPumpLink(profiles = listOf(1, 2)), 0x1234, 2, UsbConstants.USB_CLASS_CDC_DATA, extraInterfaceClass = UsbConstants.USB_CLASS_COMM)
        val session = SyncSession()

        MeterSyncManager(session).startSync(SyncDeviceType.TANDEM_TSLIM, null, false)
        session.await()

        assertNull(session.error)
        assertTrue(session.saving)
        assertEquals("90000001", (session.result as PumpSyncParameters).pump.serialNumber)
        val saved = database.pumpDao.queryForAll().single()
        assertEquals("tandem" to "1000096", saved.brand to saved.model)
    }

    /** A pump link that refuses the serial line settings ends the sync with an error instead of leaving it waiting. */
    @Test
    fun serialPumpSetupFailureIsReported() {
        val link = object : UsbDeviceModel() {
            override fun onHostBytes(data: ByteArray) {}
            override fun onControl(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray?, length: Int) = -1
        }
        ShadowUsbLink.attach(link, 0x1234, 2, UsbConstants.USB_CLASS_CDC_DATA, extraInterfaceClass = UsbConstants.USB_CLASS_COMM)
        val session = SyncSession()

        MeterSyncManager(session).startSync(SyncDeviceType.TANDEM_TSLIM, null, false)
        session.await()

        assertTrue(session.error is UsbDeviceException)
    }
}
