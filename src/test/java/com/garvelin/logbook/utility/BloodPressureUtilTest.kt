/*
 * Robolectric tests of BloodPressureUtil.findCategoryMatch. It takes systolic, diastolic and a
 * flag that picks the USA table when true and the international table when false, and each test
 * checks which category class a reading lands in.
 */
package com.garvelin.logbook.utility

import com.garvelin.logbook.utility.BloodPressureUtil.BloodPressureCategory.International
import com.garvelin.logbook.utility.BloodPressureUtil.BloodPressureCategory.Usa
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BloodPressureUtilTest {

    @Test
    fun usaTableMatchesTheFirstCategoryByItsAndOrRule() {
        assertTrue(BloodPressureUtil.findCategoryMatch(115, 75, true) is Usa.Normal)
        // Elevated needs both values; a high diastolic falls through to stage 1.
        assertTrue(BloodPressureUtil.findCategoryMatch(125, 85, true) is Usa.HypertensionStage1)
        // Stage 2 needs either value.
        assertTrue(BloodPressureUtil.findCategoryMatch(145, 70, true) is Usa.HypertensionStage2)
    }

    @Test
    fun theHigherStageWinsWhenOneValueIsInAHigherStage() {
        // In both cases the two values point to different categories, and the result is the higher
        // one.
        assertTrue(BloodPressureUtil.findCategoryMatch(135, 95, true) is Usa.HypertensionStage2)
        assertTrue(BloodPressureUtil.findCategoryMatch(125, 95, false) is International.Grade1Hypertension)
    }

    @Test
    fun internationalTableIsChosenOutsideTheUsa() {
        assertTrue(BloodPressureUtil.findCategoryMatch(125, 82, false) is International.Normal)
        // 190 over 70: a high systolic with a low diastolic maps to the isolated systolic class,
        // not to a graded one.
        assertTrue(BloodPressureUtil.findCategoryMatch(190, 70, false) is International.IsolatedSystolicHypertension)
    }
}
