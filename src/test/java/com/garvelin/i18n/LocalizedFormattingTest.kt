/*
 * Checks that date ranges, exercise text and numbers follow the JVM's default locale. Each test
 * sets that locale itself, and restoreLocale puts the saved one back, since Locale.setDefault
 * lasts for the whole JVM and would otherwise leak into later tests.
 */
package com.garvelin.i18n

import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.util.DateUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocalizedFormattingTest {

    /**
     * Captured when the instance is built, before any test changes the default.
     */
    private val saved = Locale.getDefault()
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun restoreLocale() = Locale.setDefault(saved)

    @Test
    fun dateRangesFollowTheLocalesOrder() {
        // The month argument counts from zero: 9 gives the October dates in the expected text.
        val oct3 = DateUtil.makeDateGMT(2024, 9, 3, 12, 0)
        val oct9 = DateUtil.makeDateGMT(2024, 9, 9, 12, 0)
        Locale.setDefault(Locale.US)
        assertEquals("October 3 - 9, 2024", LocalizedDateUtil.localizedDateRangeText(oct3, oct9, context))
        assertEquals(
            "December 30, 2024 - January 2, 2025",
            LocalizedDateUtil.localizedDateRangeText(
                DateUtil.makeDateGMT(2024, 11, 30, 12, 0), DateUtil.makeDateGMT(2025, 0, 2, 12, 0), context
            )
        )
        Locale.setDefault(Locale.GERMANY)
        // Under Locale.GERMANY the day comes before the month in the range.
        assertEquals("3 - 9 October 2024", LocalizedDateUtil.localizedDateRangeText(oct3, oct9, context))
    }

    @Test
    fun anExerciseJustUnderAnHourIsShownInMinutes() {
        // 3570 seconds is 59.5 minutes, and the expected text still says 59 minutes, not an hour.
        val exercise = GKExercise().apply { duration = 59 * 60 + 30; intensity = 10 }
        assertEquals("59 minutes, Low intensity", exercise.getExerciseText(context))
    }

    @Test
    fun numbersUseTheLocalesDecimalSeparator() {
        Locale.setDefault(Locale.US)
        // 2.5 rounded to no decimals gives 3, so a half rounds up here.
        assertEquals("3", InputUtility.formatAndRoundNumber(2.5f, 0))
        assertEquals("1.5", InputUtility.formatNumber(1.5f, 1))
        Locale.setDefault(Locale.GERMANY)
        assertEquals("1,5", InputUtility.formatNumber(1.5f, 1))
        // The German comma is turned back into a period, and a comma followed by a letter is not
        // numeric.
        assertEquals("1.5", InputUtility.replaceDecimalSeparatorWithPeriod("1,5"))
        assertEquals(false, InputUtility.isNumeric("1,5x"))
    }
}
