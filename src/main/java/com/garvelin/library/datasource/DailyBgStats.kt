/*
 * Blood glucose form of the daily stats. Its defaults (average 0, min and max -1, no entries) make
 * an empty record, since BloodGlucose(0).isEmpty() returns true.
 */
package com.garvelin.library.datasource

import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue.Single
import java.util.Date

class DailyBgStats(
    date: Date,
    endDate: Date? = null,
    override val average: Single.BloodGlucose = Single.BloodGlucose(0),
    override val min: Int = -1,
    override val max: Int = -1,
    override val values: List<GKReadingEntry> = emptyList()
) : DailyAverageStats<GKReadingEntry, Single.BloodGlucose>(date, endDate, average, min, max, values)
