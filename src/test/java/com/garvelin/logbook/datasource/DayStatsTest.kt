/*
 * Stores a day's glucose readings, a CGM reading, pen and pump insulin, pump carbs and a meal
 * through DatabaseHelper, then checks the day view that DayDataSource builds and the range totals
 * that StatsDataSource computes, first with finger-stick readings as the glucose source and then
 * with the CGM. A second test averages two weigh-ins through WeightStatsComputer. Every time is
 * built by at() as hours after the day's start, and the preferences stored before each check
 * decide which glucose source the stats count.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.stats.WeightStatsComputer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DayStatsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val day = 1_699_920_000_000L // 2023-11-14 00:00 GMT
    private val hour = 3_600_000L

    /**
     * Hours past 23 land on the next day: at(25) is one hour into it.
     */
    private fun at(h: Long) = Date(day + h * hour)

    @Test
    fun aDayOfReadingsInsulinAndCarbsIsAggregatedForTheDayViewAndTheStats() = runBlocking {
        val helper = DatabaseHelper.getHelper(context)
        val meter = GKMeter().also { helper.createOrUpdate(context, it) }
        // bg values are mg/dL x 100
        fun reading(h: Long, bg: Int, tag: Int) = GKReading(at(h), bg, tag, 0).apply { this.meter = meter }
        // The hour-25 reading falls outside the day, so the day view's three values are the hour-7
        // and hour-13 readings plus the EGV at hour 8.
        listOf(
            reading(7, 10_000, 1), reading(13, 20_000, 2), reading(25, 30_000, 0),
            GKEgv(12_000, null, at(8), at(8)).apply { cgmType = "DEXCOM_G6" },
            GKInsulin("Pen", 6.0, "units").apply { timestampGMT = at(8); deviceDelivered = true; insulinPenGuid = "pen-1" },
            GKBolus().apply { pumpTimestamp = at(12); insulinDelivered = 4f; carbsInput = 40f },
            GKFood(at(19), "Dinner", 30f),
        ).forEach { helper.createOrUpdate(context, it) }
        AppPreferences.setGlucoseDataSource(context, "bg")
        AppPreferences.setGKUser(context, GKUser().apply { preferences = GKPreferences() })

        val dayView = DayDataSource.create(helper, Date(day), true)!!
        assertEquals(listOf(10_000, 12_000, 20_000), dayView.readings.map { it.bgValue }.sorted())
        assertEquals(6f, dayView.insulin)
        assertEquals(DayDataSource.Companion.DataSourceDevice.Dexcom(), dayView.dayDataSource)

        val stats = StatsDataSource.getAllData(context, helper, at(10), at(10))
        val bg = stats.readingStats!!
        // Two readings give an average of (10 000 + 20 000) / 2 = 15 000; the tag-1 reading is the
        // before-meal average and the tag-2 reading the after-meal one.
        assertEquals(listOf(2, 15_000.0, 10_000.0, 20_000.0), listOf(bg.count, bg.average, bg.beforeMealAverage, bg.afterMealAverage))
        // 70 is the bolus's 40 carbs plus the meal's 30.
        assertEquals(70.0, stats.foodStats.averages!!.averageCarbs, 0.0)
        assertEquals(4.0, stats.insulinStats.single().totalBolus, 0.0)
        assertEquals(6.0, stats.penInsulinStats.averages!!.totalInsulin, 0.0)
        assertEquals(0.0, stats.manualInsulinStats.averages!!.totalInsulin, 0.0)

        AppPreferences.setGlucoseDataSource(context, "cgm") // the CGM user's stats count the EGVs only
        val cgm = StatsDataSource.getAllData(context, helper, at(10), at(10))
        assertEquals(listOf(null, 1, 12_000.0), listOf(cgm.readingStats, cgm.egvStats!!.count, cgm.egvStats!!.average))
    }

    @Test
    fun twoWeighInsOnOneDayShowTheirAverage() {
        AppPreferences.setGKUser(context, GKUser().apply { weight = 80_000; weightUnits = GKUser.WeightUnits.KG })
        val weights = listOf(80_000, 82_000).mapIndexed { i, g -> GKWeight().apply { timestampGMT = at(7L + i); value = g } }
        val stats = WeightStatsComputer(context).getStatsByDay(context, weights, at(10), at(10), emptyList())
        // (80 000 + 82 000) / 2 = 81 000, which the kilogram user sees as 81.
        assertEquals(81f, stats.single().average!!.value!!, 0.01f)
    }
}
