package com.garvelin.stats

import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.library.datasource.DailyBgStats

/**
 * Stats and readings gathered for graph display: glucose, insulin, food,
 * exercise, weight and blood pressure.
 */
data class GraphStatsBundle(
    val readingStats: ReadingStatsComputer.ReadingStats?,
    val egvStats: EgvStatsComputer.EgvStats?,
    val dailyBgStats: List<DailyBgStats>,
    val bgReadings: List<GKReadingEntry>,
    val egvHourlyPercentile: Map<String, List<Int>>?,
    val insulinStats: InsulinStatsComputer.InsulinStatsByDay,
    val foodStats: FoodStatsComputer.FoodStatsByDay,
    val exerciseStats: ExerciseStatsComputer.ExerciseStatsByDay,
    val dailyWeightStats: WeightStatsComputer.WeightStatsByDay,
    val dailyBloodPressureStats: BloodPressureStatsComputer.BloodPressureStatsByDay
)
