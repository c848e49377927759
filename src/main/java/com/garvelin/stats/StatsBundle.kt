/*
 * Groups the results of the separate stats computers for one time range into a single immutable
 * value. The insulin, food and exercise results are always present, while the other categories are
 * nullable.
 */
package com.garvelin.stats

import com.garvelin.library.utilities.TimeRange

/**
 * Readings, EGV, weight and blood pressure stats are nullable, so any consumer must handle them
 * being absent.
 */
data class StatsBundle(
    val timeRange: TimeRange,
    val readingStats: ReadingStatsComputer.ReadingStats?,
    val egvStats: EgvStatsComputer.EgvStats?,
    val insulinStats: InsulinStatsComputer.InsulinStatsByDay,
    val croPenInsulinStats: PenOrManualInsulinStatsComputer.InsulinStatsByDay,
    val penInsulinStats: PenOrManualInsulinStatsComputer.InsulinStatsByDay,
    val manualInsulinStats: PenOrManualInsulinStatsComputer.InsulinStatsByDay,
    val averageInsulinStats: PenOrManualInsulinStatsComputer.InsulinStatsByDay,
    val foodStats: FoodStatsComputer.FoodStatsByDay,
    val exerciseStats: ExerciseStatsComputer.ExerciseStatsByDay,
    val weightStats:WeightStatsComputer.WeightStatsByDay?,
    val bloodPressureStats: BloodPressureStatsComputer.BloodPressureStatsByDay?
)
