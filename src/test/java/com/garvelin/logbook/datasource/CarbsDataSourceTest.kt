/*
 * Stores carb boluses, a zero-carb bolus, a bolus on the next day and one food, then reloads
 * CarbsDataSource for one day. The check is that only the in-day bolus with carbs and the food
 * come back, in that order.
 */
package com.garvelin.logbook.datasource

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.pumps.GKBolus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CarbsDataSourceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private val day = 86_400_000L
    /**
     * A fixed instant, so every timestamp below is an offset from it.
     */
    private val start = Date(1_700_000_000_000L)

    @Test
    fun aDayHoldsItsCarbBolusesAndFoodsOnly() = runBlocking {
        val helper = DatabaseHelper.getHelper(context)
        // Builds a bolus timestamped at start + at ms with the given carbs.
        fun bolus(at: Long, carbs: Float) = GKBolus().apply {
            pumpTimestamp = Date(start.time + at)
            carbsInput = carbs
        }
        val withCarbs = bolus(3_600_000L, 40f)
        helper.createOrUpdate(context, withCarbs)
        // At 2 h with 0 carbs: inside the day but expected to be left out.
        helper.createOrUpdate(context, bolus(7_200_000L, 0f))
        // 25 h after start, outside a window starting at start and spanning day - 1 ms.
        helper.createOrUpdate(context, bolus(day + 3_600_000L, 30f))
        // At 5,000,000 ms (about 83 min), after the 1 h carb bolus; the expected list keeps that
        // order.
        val lunch = GKFood(Date(start.time + 5_000_000L), "Lunch", 55f)
        helper.createOrUpdate(context, lunch)

        val source = CarbsDataSource(helper, 3)
        source.reload(start, day - 1)

        // Compared by guid: the in-day carb bolus and the food, and nothing else.
        assertEquals(listOf(withCarbs.guid, lunch.guid), source.getDataAsGKObjectList().map { it.guid })
    }
}
