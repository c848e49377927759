package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.library.utilities.Statistics
import com.garvelin.library.utilities.TimeRange
import com.garvelin.util.DateUtil
import java.util.Date

/**
 * Each flag turns true once any single day reports that kind of data.
 */
class WeekDataSource private constructor(val dayDataSources: List<DayDataSource>) : DayDataSource() {
    private var mHasCgmData: Boolean = false
    private var mHasBgData = false

    override fun hasCgmData() = mHasCgmData
    override fun hasBgData() = mHasBgData

    init {
        val readings = ArrayList<GKReadingEntry>(dayDataSources.size)
        val insulin = ArrayList<Float>(dayDataSources.size)

        for (dds in dayDataSources) {
            readings.addAll(dds.readings)
            insulin.add(dds.insulin)
            mHasCgmData = mHasCgmData || dds.hasCgmData()
            mHasBgData = mHasBgData || dds.hasBgData()
        }

        // Insulin is averaged over one value per day, so empty days still count.
        this.readings = readings
        this.insulin = Statistics.calculateAverageInsulin(insulin)
    }

    companion object {

        suspend fun create(databaseHelper: GarvelinDatabaseHelper, dataPresenceDataSource: DataPresenceDataSource, startDate: Date): WeekDataSource? {
            val from = Date(startDate.time)
            // 7 × 86,400,000 = 604,800,000 ms, and subtracting 1 keeps the range inside the
            // seventh day.
            val to = DateUtil.getDateOffset(from, 604799999L) // So to = 11:59:59.999 on the last day of our seven
            val days = ArrayList<DayDataSource>()
            val timeRange = TimeRange(from, to)

            val dataPresenceBreakdown = dataPresenceDataSource.getDataPresenceBreakdown(timeRange)
            if (dataPresenceBreakdown.overall.isEmpty) {
                return null
            }

            // We have at least some data to show, but let's show all the day data sections (even the
            // empty ones in between) to keep the data contiguous and in proper order
            var anyDayHasData = false
            var day = from
            // This runs for from and then for each later day starting before to, which is seven
            // days in all. A continue still evaluates the loop condition, so skipped days advance
            // too.
            do {
                val dayDataAvailableInfo = dataPresenceBreakdown[day]
                // A day absent from the breakdown is still queried.
                if ((dayDataAvailableInfo != null) && dayDataAvailableInfo.isEmpty) {
                    // The query result for the week seems to strongly suggest that there is no data for this
                    // specific day. So... skipping it here helps avoid an extra no-data query
                    continue
                }

                val dayDataSource = create(databaseHelper, day, false)
                if (dayDataSource != null) {
                    days.add(dayDataSource)
                    if (!dayDataSource.isEmpty) {
                        anyDayHasData = true
                    }
                }
            } while ((DateUtil.getDateOffset(day, DateUtil.MILLISECONDS_PER_DAY).also { day = it }).before(to))
            // This also returns null when every created day is empty, even though the weekly
            // breakdown reported data.
            if (!anyDayHasData) {
                return null
            }
            return WeekDataSource(days)
        }
    }
}
