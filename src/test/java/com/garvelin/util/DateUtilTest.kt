/*
 * Checks DateUtil's GMT timestamp parsing and its day and week arithmetic. Expected dates are
 * built with makeDateGMT, whose month argument starts at zero: 2 is March, as the parsed strings
 * show.
 */
package com.garvelin.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DateUtilTest {

    @Test
    fun serverTimestampsParseWithOrWithoutMilliseconds() {
        val expected = DateUtil.makeDateGMT(2024, 2, 3, 4, 5)
        assertEquals(expected, DateUtil.parseDateFromISO8601GmtString("2024-03-03T04:05:00Z"))
        // The ".250" fraction adds exactly 250 ms to the whole-second date.
        assertEquals(Date(expected.time + 250), DateUtil.parseDateFromISO8601GmtString("2024-03-03T04:05:00.250Z"))
        // A timestamp with a numeric offset instead of Z is rejected with null, not converted.
        assertNull(DateUtil.parseDateFromISO8601GmtString("2024-03-03T04:05:00+01:00"))
    }

    @Test
    fun dayDifferencesFloorAndWeeksStartOnMonday() {
        val start = DateUtil.makeDateGMT(2024, 2, 10, 12, 0) // Sunday 10 March
        // 23 hours is less than a day, so the difference is 0.
        assertEquals(0, DateUtil.getDifferenceInDays(start, DateUtil.addHours(start, 23)))
        // -36 hours is -1.5 days, and the expected -2 shows the result is floored, not cut toward
        // zero.
        assertEquals(-2, DateUtil.getDifferenceInDays(start, DateUtil.addHours(start, -36)))
        // Sunday 10 March belongs to the week that starts on Monday 4 March at midnight GMT.
        assertEquals(DateUtil.makeDateGMT(2024, 2, 4, 0, 0), DateUtil.getStartOfWeekOnMondayIncludeNextSundayForDateGmt(start))
    }

    @Test
    fun theSameMonthOfAnotherYearIsNotTheSameMonth() {
        val january = DateUtil.makeDateGMT(2023, 0, 15, 12, 0)
        assertFalse(DateUtil.isSameMonth(january, DateUtil.makeDateGMT(2024, 0, 15, 12, 0)))
    }
}
