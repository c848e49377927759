/*
 * Base for per-day statistics covering a date, optionally up to an end date, with an average, min,
 * max and the underlying entries. The average is a sealed type, so each measurement kind decides
 * for itself what counts as empty.
 */
package com.garvelin.library.datasource

import com.garvelin.data.gkmodels.GKEntry
import java.util.Date

abstract class DailyAverageStats<T : GKEntry, A : DailyAverageStats.AverageTypeWithValue>(
    val date: Date,
    val endDate: Date? = null,
    open val average: A?,
    open val min: Number?,
    open val max: Number?,
    open val values: List<T> = emptyList()
) : Stats {
    sealed class AverageTypeWithValue {
        /**
         * The when has no else branch and covers the three leaf classes, so a new subclass needs a
         * branch here. Glucose counts 0 or -1 as empty, and blood pressure is empty when either
         * side is 0.
         */
        fun isEmpty(): Boolean = when (this) {
            is Single.BloodGlucose -> value == 0 || value == -1
            is Single.Weight -> value == 0f || value == null
            is Multiple.BloodPressure -> systolic == 0 || diastolic == 0
        }

        fun isNotEmpty(): Boolean = !isEmpty()

        sealed class Single : AverageTypeWithValue() {
            data class BloodGlucose(val value: Int) : Single()
            data class Weight(val value: Float?) : Single()
        }

        sealed class Multiple : AverageTypeWithValue() {
            data class BloodPressure(val systolic: Int?, val diastolic: Int?) : Multiple()
        }
    }
}
