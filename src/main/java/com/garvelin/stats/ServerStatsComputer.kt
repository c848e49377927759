/*
 * Maps statistics precomputed by a server into the same DailyBgStats, EgvStats and ReadingStats
 * shapes that the local computers produce. getStatsByDay treats each object as a weekly summary
 * and turns its date strings into one bucket per week. getFullStats reads a single overall summary
 * and picks the CGM or reading shape from the glucose data source preference. egvHourlyPercentiles
 * regroups hourly records into one list per percentile. Each object is cast to GKStatsWeekly or
 * GKStatsOverall, so each method needs objects of the matching type.
 */
package com.garvelin.stats

import android.content.Context

import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyBgStats
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import app.preferences.AppPreferences

class ServerStatsComputer : StatsComputer<GKStatsObjectFromServer?> {
    override fun getStatsByDay(
        context: Context,
        sortedObjects: List<GKStatsObjectFromServer?>,
        startDate: Date,
        endDate: Date,
        sourceDevices: List<GKSyncDevice>
    ): List<DailyBgStats> {
        val result: MutableList<DailyBgStats> = ArrayList(sortedObjects.size)
        if (sortedObjects.isEmpty()) {
            return result
        }
        // Week dates are parsed as yyyy-MM-dd in GMT, matching the GMT day starts used by
        // ReadingStatsComputer.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        format.setTimeZone(DateUtil.TIME_ZONE_GMT)
        val formatMonth = SimpleDateFormat("MMMM", Locale.getDefault())
        formatMonth.setTimeZone(DateUtil.TIME_ZONE_GMT)
        // Output follows input order; nothing is sorted here.
        for (obj in sortedObjects) {
            try {
                val weeklyStats = obj as GKStatsWeekly
                val weekStart = format.parse(weeklyStats.weekStart)
                val weekEnd = format.parse(weeklyStats.weekEnd)
                val average = weeklyStats.average
                val averageBgData = DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(average)
                val minimumBg = weeklyStats.min
                val maximumBg = weeklyStats.max
                result.add(
                    DailyBgStats(
                        weekStart!!,
                        weekEnd,
                        averageBgData,
                        minimumBg,
                        maximumBg
                    )
                )
            } catch (e: ParseException) {
                // A week whose dates fail to parse is logged and left out, so the result can be
                // shorter than sortedObjects.
                logger.w(e.message)
            }
        }
        return result
    }

    override fun getFullStats(
        context: Context,
        objects: List<GKStatsObjectFromServer?>,
        sourceDevices: List<GKSyncDevice>
    ): EgvStatsComputer.EgvStats {
        // Only the exact string "cgm" picks the EGV shape; any other value gives ReadingStats.
        val isCgm = AppPreferences.getGlucoseDataSource(context) == "cgm"
        if (objects.isEmpty()) {
            return if (isCgm) EgvStatsComputer.EgvStats.EMPTY else ReadingStatsComputer.ReadingStats.EMPTY
        }
        // Only the first object is used; extra ones just log an error.
        if (objects.size > 1) {
            logger.e("Something's wrong, we should have more than 1 GKStatsOverall object for this day count and type in the database")
        }
        val statsObject = objects[0] as GKStatsOverall
        // The server supplies only normal, high and low percentages, so very-high and very-low are
        // 0 in both shapes. Meal averages are cut to whole numbers by toInt, so 118.7 becomes
        // 118.0.
        return if (isCgm) EgvStatsComputer.EgvStats(
            sourceDevices,
            statsObject.count,
            statsObject.average.toDouble(),
            statsObject.normalPercentage,
            0,
            statsObject.highPercentage,
            statsObject.lowPercentage,
            0,
            statsObject.max,
            statsObject.min
        ) else ReadingStatsComputer.ReadingStats(
            sourceDevices,
            statsObject.count,
            statsObject.average.toDouble(),
            statsObject.beforeMealAverage.toInt().toDouble(),
            statsObject.afterMealAverage.toInt().toDouble(),
            statsObject.normalPercentage,
            0,
            statsObject.highPercentage,
            statsObject.lowPercentage,
            0,
            statsObject.max,
            statsObject.min
        )
    }

    companion object {
        private val logger = Logging.getLoggerForThisClass()
        /**
         * Returns keys p10 to p90, each holding one value per input record in input order. The
         * capacity of 24 is not a length check, and empty input gives five empty lists.
         */
        fun egvHourlyPercentiles(hourlyStats: List<GKStatsHourly>): MutableMap<String, List<Int>> {
            val percentiles: MutableMap<String, List<Int>> = HashMap(5)
            val tenthPercentile: MutableList<Int> = ArrayList(24)
            val twentyFifthPercentile: MutableList<Int> = ArrayList(24)
            val medianPercentile: MutableList<Int> = ArrayList(24)
            val seventyFifthPercentile: MutableList<Int> = ArrayList(24)
            val ninetyPercentile: MutableList<Int> = ArrayList(24)
            for (hourStats in hourlyStats) {
                tenthPercentile.add(hourStats.tenthPercentile)
                twentyFifthPercentile.add(hourStats.twentyFifthPercentile)
                medianPercentile.add(hourStats.median)
                seventyFifthPercentile.add(hourStats.seventyFifthPercentile)
                ninetyPercentile.add(hourStats.ninetiethPercentile)
            }
            percentiles["p10"] = tenthPercentile
            percentiles["p25"] = twentyFifthPercentile
            percentiles["p50"] = medianPercentile
            percentiles["p75"] = seventyFifthPercentile
            percentiles["p90"] = ninetyPercentile
            return percentiles
        }
    }
}
