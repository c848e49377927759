package com.garvelin.data.gkmodels

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GKObjectCopyParcelTest {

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
        parcel.setDataPosition(0)

        val read = parcel.readParcelable<GKReading>(GKReading::class.java.classLoader)!!
        parcel.recycle()

        assertEquals("reading-guid", read.guid)
        assertEquals("2023-11-14T22:13:20.000Z", read.syncTimestamp)
        assertEquals(Date(1_700_000_000_000L), read.timestampGMT)
        assertEquals(9_900, read.bg)
        assertEquals(GKReading.DetailedTag.AFTER_DINNER, read.detailedMealTag)
        assertEquals("meter-guid", read.meter.guid)
    }
}
