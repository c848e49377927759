/*
 * Computes per-day and overall blood pressure statistics from blood pressure entries, as a
 * subclass of TotalsStatsComputer. For each day, computeStats averages the non-corrupt systolic
 * and diastolic readings, collects the day's source device types and appends a BloodPressureStats
 * to the shared BloodPressureStatsByDay result. Days without data get a zero-average entry from
 * addEmptyStats. computeAverages reads every day already held in the result and stores averages,
 * lows, highs and flags in result.averages. The database helper is read only when a day and all
 * earlier days have no source device types.
 */
package com.garvelin.stats

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressureEntry
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.util.Date
import kotlin.math.roundToInt

class BloodPressureStatsComputer(
    private val databaseHelper: GarvelinDatabaseHelper
) :
    TotalsStatsComputer
    <GKBloodPressureEntry, BloodPressureStatsComputer.BloodPressureStatsByDay>() {
    override fun instantiateResult(): BloodPressureStatsByDay {
        return BloodPressureStatsByDay()
    }

    override fun getMaxRange(value: Double): Double {
        return 0.0
    }

    override fun initCustomVars() {
    }

    // An empty list averages to NaN, which becomes null here. Otherwise the mean is rounded half
    // up, so readings 120 and 125 give 122.5, which becomes 123.
    private fun getAverage(numbers: List<Int>): Int? {
        val average = numbers.average().takeIf { !it.isNaN() }
        return average?.roundToInt()
    }

    // Always false, so no entry marks a day as active here.
    override fun checkActiveDayData(`object`: GKBloodPressureEntry): Boolean {
        return false
    }

    // Always false, so every entry, corrupt ones included, reaches computeStats.
    override fun shouldSkip(`object`: GKBloodPressureEntry): Boolean {
        return false
    }

    override fun updateCustomVars(`object`: GKBloodPressureEntry) {
    }

    override fun addEmptyStats(
        date: Date,
        endDate: Date,
        result: BloodPressureStatsByDay
    ) {
        // The zero averages are only a placeholder: the entry list is empty, so this day adds no
        // readings to computeAverages.
        result.add(
            BloodPressureStats(
                date,
                endDate,
                AverageTypeWithValue.Multiple.BloodPressure(0, 0),
                emptyList(),
                emptyList()
            )
        )
    }

    override fun computeAverages(
        result: BloodPressureStatsByDay,
        sourceDevices: List<GKSyncDevice>,
        isMedtronicPump: Boolean
    ) {
        // Readings from all days are pooled, so each reading counts equally. For example, day one
        // has 120 and day two has 130 and 140: the result is 130, not the mean of the day averages
        // (120 and 135), which would round to 128.
        val recordings = result.flatMap { it.systolicAndDiastolic }.filter { !it.hasCorruptData() }
        val systolicAverage = getAverage(recordings.map { it.getSystolic() })
        val diastolicAverage = getAverage(recordings.map { it.getDiastolic() })
        val systolicLow = recordings.map { it.getSystolic() }.minOrNull()
        val systolicHigh = recordings.map { it.getSystolic() }.maxOrNull()
        val diastolicLow = recordings.map { it.getDiastolic() }.minOrNull()
        val diastolicHigh = recordings.map { it.getDiastolic() }.maxOrNull()
        // This checks the unfiltered entries, so it is true even though the corrupt readings were
        // left out of the numbers above.
        val containsCorruptData = result.any { it.containsCorruptData }
        result.averages = BloodPressureAverages(
            systolicAverage = systolicAverage,
            diastolicAverage = diastolicAverage,
            systolicLow = systolicLow,
            systolicHigh = systolicHigh,
            diastolicLow = diastolicLow,
            diastolicHigh = diastolicHigh,
            containsCorruptData = containsCorruptData,
            numberOfValidReadings = recordings.size,
            sourceDeviceTypes = result.flatMap { it.sourceDeviceTypes }.distinct()
        )
    }

    override fun computeStats(
        date: Date,
        endDate: Date,
        current: Int,
        dayObjects: List<GKBloodPressureEntry>,
        totals: MutableList<Double>,
        result: BloodPressureStatsByDay,
        isMedtronicPump: Boolean
    ) {
        // entries keeps the whole day, corrupt readings included, for storage in the stats.
        // readings drops corrupt ones, so only valid values reach the averages.
        val entries: List<GKBloodPressureEntry> = dayObjects.filterIsInstance<GKBloodPressureEntry>()
        val readings: List<GKBloodPressureEntry> = entries.filter { !it.hasCorruptData() }
        val systolicAverage = getAverage(readings.map { it.getSystolic() })
        val diastolicAverage = getAverage(readings.map { it.getDiastolic() })
        // Built from all of the day's objects, corrupt ones too, with duplicates removed.
        val sourceDeviceTypes = dayObjects.map { SyncDeviceType.fromString(it.getSource()) }.distinct().toMutableList()
        sourceDeviceTypes.apply {
            if(isEmpty()) {
                // No sources for this day: use the earlier days' sources, else all stored measurements
                val rawSourceDeviceTypes = result.flatMap { it.sourceDeviceTypes }.distinct()
                // The fallback list has NO_METER removed only when it holds more than one type. So
                // [NO_METER, X] becomes [X], while [NO_METER] alone stays.
                addAll(rawSourceDeviceTypes.ifEmpty {
                    val fromValidic = databaseHelper.validicBiometricMeasurementDao.queryForAll()
                        .map { SyncDeviceType.fromString(it.getSource()) }
                    val fromDirect = databaseHelper.bloodPressuresDao.queryForAll()
                        .map { SyncDeviceType.fromString(it.getSource()) }
                        .toList()
                    return@ifEmpty (fromValidic + fromDirect).distinct()
                }.toList().let { if(it.size > 1) it.filterNot { it == SyncDeviceType.NO_METER } else it })
            }
        }
        val stats = BloodPressureStats(
            date,
            endDate,
            AverageTypeWithValue.Multiple.BloodPressure(
                systolicAverage,
                diastolicAverage
            ),
            entries,
            sourceDeviceTypes
        )
        result.add(stats)
    }

    class BloodPressureStatsByDay :
        TotalsStatsComputer.TotalsStatsByDay<BloodPressureStats, BloodPressureAverages>() {

        override fun removeAt(index: Int): BloodPressureStats {
            // Narrows the base result to the blood pressure stats type.
            return super.removeAt(index) as BloodPressureStats
        }
    }

    class BloodPressureStats(
        date: Date,
        endDate: Date,
        average: AverageTypeWithValue.Multiple.BloodPressure,
        val systolicAndDiastolic: List<GKBloodPressureEntry>,
        val sourceDeviceTypes: List<SyncDeviceType> = emptyList()
    ) :
        DailyAverageStats<GKBloodPressureEntry,
                AverageTypeWithValue.Multiple.BloodPressure>(date, endDate, average, null, null, systolicAndDiastolic) {
        /**
         * True when every entry reads 0/0, and also when the list is empty, as it is for the days
         * from addEmptyStats.
         */
        fun isEmpty(): Boolean {
            return systolicAndDiastolic.all {
                it.getDiastolic() == 0 && it.getSystolic() == 0
            }
        }

        /**
         * Recomputed on each access from the stored entries.
         */
        val containsCorruptData get() = systolicAndDiastolic.any { it.hasCorruptData() }
    }

    class BloodPressureAverages(
        val systolicAverage: Int?,
        val diastolicAverage: Int?,
        val systolicLow: Int?,
        val systolicHigh: Int?,
        val diastolicLow: Int?,
        val diastolicHigh: Int?,
        val containsCorruptData: Boolean,
        val numberOfValidReadings: Int,
        val sourceDeviceTypes: List<SyncDeviceType>
    ) : TotalsStatsComputer.Averages {
        /**
         * False if any value is null, which happens when there are no valid readings, or if any
         * value is zero.
         */
        val containsValidData
            get() = listOf(
                systolicAverage,
                systolicLow,
                systolicHigh,
                diastolicAverage,
                diastolicLow,
                diastolicHigh
            ).all { it != null && it != 0 }
    }
}
