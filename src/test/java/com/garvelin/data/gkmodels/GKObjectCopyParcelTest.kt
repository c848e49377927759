/*
 * Checks that a GKReading keeps its fields both when copied with copyFrom and after a write to and
 * read from a Parcel. It also checks that GKBasalSettings equality depends on its segments. A
 * single builder makes a reading with sync metadata, a detailed meal tag and a linked meter, so
 * both copy paths are checked against the same values, including the meter's guid.
 */
package com.garvelin.data.gkmodels

import android.os.Parcel
import com.garvelin.data.gkmodels.pumps.GKBasalSettings
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettingsSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GKObjectCopyParcelTest {

    /**
     * Each call builds a new reading, so the copy and parcel tests never share an instance.
     */
    private fun reading() = GKReading(Date(1_700_000_000_000L), 9_900, 2, 1).apply {
        guid = "reading-guid"
        updatedAt = 1_700_000_500_000L
        updatedByClient = true
        syncTimestamp = "2023-11-14T22:13:20.000Z"
        detailedMealTag = GKReading.DetailedTag.AFTER_DINNER
        meter = GKMeter().apply { guid = "meter-guid" }
    }

    @Test
    fun copyFromTakesTheFieldsOfTheGeneratedCopier() {
        val copy = GKReading()
        // copyFrom fills the empty reading in place; the checks cover base fields such as guid and
        // updatedAt as well as the reading's own fields and meter.
        copy.copyFrom(reading())

        assertEquals("reading-guid", copy.guid)
        assertEquals(1_700_000_500_000L, copy.updatedAt)
        assertEquals(Date(1_700_000_000_000L), copy.timestampGMT)
        assertEquals(9_900, copy.bg)
        assertEquals(GKReading.DetailedTag.AFTER_DINNER, copy.detailedMealTag)
        assertEquals("meter-guid", copy.meter.guid)
    }

    @Test
    fun aReadingSurvivesAParcelRoundTrip() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(reading(), 0)
        // Without rewinding to 0, reading would start after the data just written.
        parcel.setDataPosition(0)

        // GKReading's class loader lets the parcel find the reading class when recreating it.
        val read = parcel.readParcelable<GKReading>(GKReading::class.java.classLoader)!!
        parcel.recycle()

        assertEquals("reading-guid", read.guid)
        assertEquals("2023-11-14T22:13:20.000Z", read.syncTimestamp)
        assertEquals(Date(1_700_000_000_000L), read.timestampGMT)
        assertEquals(9_900, read.bg)
        assertEquals(GKReading.DetailedTag.AFTER_DINNER, read.detailedMealTag)
        assertEquals("meter-guid", read.meter.guid)
    }

    @Test
    fun basalSettingsWithMoreSegmentsAreNotEqual() {
        // segment(0) spans 0 to 60 and segment(60) spans 60 to 120, both at rate 1.
        fun segment(start: Int) = GKPumpEventSettingsSegment().apply { this.start = start; end = start + 60; rate = 1f }
        val longer = GKBasalSettings("p", "Day").apply { segments = arrayOf(segment(0), segment(60)) }

        assertNotEquals(GKBasalSettings("p", "Day").apply { segments = arrayOf(segment(0)) }, longer)
        // Settings with no segments assigned are also unequal to the two-segment settings.
        assertNotEquals(GKBasalSettings("p", "Day"), longer)
    }
}
