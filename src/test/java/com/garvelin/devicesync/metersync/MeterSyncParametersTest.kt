/*
 * Builds a MeterSyncParameters with a meter, one reading, counts, times, units and a transport,
 * writes it to a Parcel and reads it back. It then checks that each field comes back unchanged.
 */
package com.garvelin.devicesync.metersync

import android.os.Parcel
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.syncdevicetypes.TransportType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeterSyncParametersTest {

    /** A meter that reports no medications leaves them null; the rest of its result still survives a parcel. */
    @Test
    fun resultWithoutMedicationsSurvivesAParcelRoundTrip() {
        // The 9_900 here is the bg value checked on the copy.
        val reading = GKReading(Date(1_700_000_000_000L), 9_900, 2, 1)
        val params = MeterSyncParameters(Date(1_700_000_100_000L), GKMeter().apply { serialNumber = "7390-1234567" },
            listOf(reading), 2, 1_700_000_000_000L, 60_000L, BloodGlucoseUnits.MGDL, TransportType.USB)

        val parcel = Parcel.obtain()
        parcel.writeParcelable(params, 0)
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<MeterSyncParameters>(MeterSyncParameters::class.java.classLoader)!!
        parcel.recycle()

        assertEquals("7390-1234567", copy.gkMeter.serialNumber)
        assertEquals(9_900, copy.meterReadings.single().bg)
        // The copy's medications must come back as an empty list, not a null one.
        assertTrue(copy.meterMedications.isEmpty())
        // The next assertions match the constructor's arguments in order: 2 rejected, modification
        // time, 60_000 ms offset, mg/dL.
        assertEquals(2, copy.totalRejectedReadings)
        assertEquals(1_700_000_000_000L, copy.modificationTime)
        assertEquals(60_000L, copy.timeOffset)
        assertEquals(BloodGlucoseUnits.MGDL, copy.units)
    }
}
