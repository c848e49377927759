/*
 * Stores fasting readings through the program, has DoseCheckupUtil review and confirm them, and
 * checks the dose adjustment it derives. The checkup is scheduled before each test.
 * confirmedReadings keeps the call order the util needs: getFbgsBundle first, then initFbgReview
 * with that bundle, then confirmFbgs with every stored reading.
 */
package com.garvelin.mids.util

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.core.MidsScheduleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoseCheckupUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val program = MidsProgram(context).join().storePlan()

    @Before
    fun setUp() = MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)

    @After
    fun tearDown() = program.leave()

    private fun confirmedReadings(vararg mgdl: Int): DoseCheckupUtil {
        program.storeFastingReadings(*mgdl)
        val util = DoseCheckupUtil(context)
        // The !! makes the helper fail at once when there are too few readings for a bundle, as
        // happens in the last test.
        util.initFbgReview(util.getFbgsBundle(false)!!)
        assertNotNull(util.confirmFbgs(DatabaseHelper.getHelper(context).readingDao.queryForAll(), false))
        return util
    }

    @Test
    fun highFastingReadingsRaiseTheDoseUnlessAHypoAlertCameFirst() {
        // The three readings average (150 + 160 + 170) / 3 = 160. With a current dose of 20, the
        // asserted adjustment of 2 gives 20 + 2 = 22.
        val util = confirmedReadings(150, 160, 170)

        val raised = util.doseAdjustmentParams
        assertEquals(20, raised.currentDose)
        assertEquals(22, raised.newDose)
        assertEquals(2, raised.adjustment)
        assertFalse(util.isFbgAvgBelowTargetAboveHypo())

        // A hypo alert cancels the raise: the adjustment drops to 0 and the new dose stays at the
        // current 20.
        util.setHadHypoAlert(true)
        assertEquals(0, util.doseAdjustmentParams.adjustment)
        assertEquals(20, util.doseAdjustmentParams.newDose)
    }

    @Test
    fun anMmolUserGetsTheSameRaiseForTheSameHighReadings() {
        // Only the meter-unit preference differs from the first test, so the same +2 shows that
        // the adjustment does not depend on the display unit.
        AppPreferences.setGKPreferences(context, GKPreferences().apply { meterUnits = BloodGlucoseUnits.MMOL.value })

        assertEquals(2, confirmedReadings(150, 160, 170).doseAdjustmentParams.adjustment)
    }

    @Test
    fun anAverageBetweenTheHypoThresholdAndTheTargetIsBelowTargetAboveHypo() {
        // 72, 75, 78 mg/dL average 75: above the 70 hypo threshold, below the 80 target.
        val util = confirmedReadings(72, 75, 78)

        assertTrue(util.isFbgAvgBelowTargetAboveHypo())
        assertEquals(0, util.doseAdjustmentParams.adjustment)
    }

    @Test
    fun missingOrHypoReadingsLeaveTooFewDaysForTheCheckup() {
        // Two days with a reading and one day with only a hypo reading: 3 days are required.
        program.storeFastingReadings(120, 60, 110)
        val util = DoseCheckupUtil(context)

        assertNull(util.getFbgsBundle(false))
        // Even when only readings of at least 7000 are passed in, confirmation still returns null,
        // because too few days remain.
        assertNull(util.confirmFbgs(DatabaseHelper.getHelper(context).readingDao.queryForAll().filter { it.bgValue >= 7000 }, false))
    }
}
