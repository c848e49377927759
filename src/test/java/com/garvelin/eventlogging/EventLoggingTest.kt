/*
 * Checks what EventLogging reports: the parameters of a device-sync event built from a sync
 * outcome, and the write key chosen from a three-letter country code. Failures are mapped to an
 * error segment name by the exception's type and cause.
 */
package com.garvelin.eventlogging

import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.BluetoothCommInitState
import com.garvelin.util.exception.BleTimeoutException
import com.garvelin.util.exception.MeterParserException
import com.garvelin.util.exception.MeterSyncException
import com.garvelin.util.exception.MicrocontrollerTimeoutException
import com.garvelin.util.exception.SyncDeviceError
import com.garvelin.util.exception.UsbCableUnpluggedException
import com.garvelin.util.exception.UsbDeviceException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventLoggingTest {

    /**
     * Declared as a getter, so each use fetches the application of the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * A null exception counts as a successful sync, and the date is fixed at the epoch.
     */
    private fun errorOf(type: SyncDeviceType, e: MeterSyncException?): Map<String?, Any?> =
        EventLogging.getSegmentDeviceSyncEvent(context, e == null, type, e, Date(0)).params

    @Test
    fun syncFailuresAreReportedByTheirMostSpecificCause() {
        // A parser exception whose cause is TIMEOUT maps to Timeout, and the device type maps to
        // its reference id.
        val params = errorOf(SyncDeviceType.ACCU_CHEK_AVIVA, MeterParserException(SyncDeviceError.TIMEOUT, SyncDeviceType.ACCU_CHEK_AVIVA))
        assertEquals("Timeout", params[EventProperty.ERROR_SEGMENT.toString()])
        assertEquals("AccuChekAviva", params[EventProperty.REFERENCE_DEVICE_ID.toString()])
        assertEquals(true, params[EventProperty.MSB_ATTEMPT.toString()])

        // A local helper for one device type that returns just the error segment.
        fun segment(e: MeterSyncException) = errorOf(SyncDeviceType.VERIO, e)[EventProperty.ERROR_SEGMENT.toString()]
        assertEquals("UsbMeterUnplugged", segment(UsbCableUnpluggedException()))
        assertEquals("DefaultUsbDeviceError", segment(UsbDeviceException()))
        assertEquals("MicrocontrollerTimeout", segment(MicrocontrollerTimeoutException()))
        assertEquals("BleConnectionTimeout", segment(BleTimeoutException(BluetoothCommInitState.CONNECTING)))
        // A successful sync sets MSB_ATTEMPT to false, against true for the failed sync above.
        assertEquals(false, errorOf(SyncDeviceType.VERIO, null)[EventProperty.MSB_ATTEMPT.toString()])
    }

    @Test
    fun analyticsRegionFollowsTheCountry() {
        // Canada has its own key and France one marked DEFR, Austria falls under the EU key, and
        // the US has its own key.
        assertEquals("YOUR_SEGMENT_WRITE_KEY_CA_PROD", EventLogging.getSegmentKeyForCountryCode(context, "can"))
        assertEquals("YOUR_SEGMENT_WRITE_KEY_DEFR_PROD", EventLogging.getSegmentKeyForCountryCode(context, "fra"))
        assertEquals("YOUR_SEGMENT_WRITE_KEY_EU_PROD", EventLogging.getSegmentKeyForCountryCode(context, "aut"))
        assertEquals("YOUR_SEGMENT_WRITE_KEY_US_PROD", EventLogging.getSegmentKeyForCountryCode(context, "usa"))
    }
}
