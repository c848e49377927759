/*
 * Holds the latest home-screen statistics as nullable value holders for glucose, several kinds of
 * insulin, food, exercise, weight and blood pressure, plus a filtered list of care programs.
 * refresh rebuilds every stat holder in one pass from a StatsBundle, casting each section's
 * averages to its stats computer's averages type and falling back to zero, null or an empty list
 * when averages are missing. refreshCarePrograms separately reads care programs from the database
 * and replaces the list only when rows come back. The inner classes are plain value holders with
 * their own emptiness rules; ManualOrPenInsulin switches its percentage source between averages
 * and totals. Setters are protected, so only this class and its subclasses write the fields, and
 * subclasses decide what isEmpty means for the whole screen.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.careprograms.GKCareProgram
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.logbook.model.CareProgram
import com.garvelin.stats.BloodPressureStatsComputer
import com.garvelin.stats.ExerciseStatsComputer
import com.garvelin.stats.FoodStatsComputer
import com.garvelin.stats.InsulinStatsComputer
import com.garvelin.stats.PenOrManualInsulinStatsComputer
import com.garvelin.stats.StatsBundle
import com.garvelin.stats.WeightStatsComputer
import com.garvelin.syncdevicetypes.SyncDeviceType

abstract class BaseHomeDataSource {
    /**
     * Stays null until refresh runs, and refresh leaves it null when the bundle has neither CGM
     * stats nor reading stats.
     */
    var glucose: Glucose? = null
        protected set
    var penInsulin: ManualOrPenInsulin? = null
        protected set
    var manualInsulin: ManualOrPenInsulin? = null
        protected set
    var averageInsulin: ManualOrPenInsulin? = null
        protected set
    var insulin: Insulin? = null
        protected set
    /**
     * Always built in average mode with all totals at zero, whatever showAverages says.
     */
    var croPenInsulin: ManualOrPenInsulin? = null
        protected set
    var food: Food? = null
        protected set
    var exercise: Exercise? = null
        protected set
    var weight: Weight? = null
        protected set
    var bloodPressure: BloodPressure? = null
        protected set

    /**
     * Starts empty; a later refresh that finds no rows at all leaves the previous list in place.
     */
    var carePrograms: List<CareProgram> = mutableListOf()
        protected set

    /**
     * Each subclass supplies its own rule for whether the whole screen has nothing to show.
     */
    abstract val isEmpty: Boolean

    /**
     * A null glucose counts as absent, as does a non-null Glucose whose average is exactly zero.
     */
    val isBgDataPresent: Boolean
        get() = glucose?.let { it.average != 0F } ?: false

    /**
     * After a call, every holder except glucose is non-null, because each one is built even when
     * its averages are missing. showAverages only affects penInsulin, manualInsulin and
     * averageInsulin.
     */
    fun refresh(statsBundle: StatsBundle, showAverages: Boolean) {
        statsBundle.readingStats.let { readingStats ->
            // CGM averages take precedence; they carry no meal split
            glucose = statsBundle.egvStats?.let {
                // Meal averages are zeroed, so hasMealData is false for CGM-based glucose.
                Glucose(
                    average = it.average.toFloat(),
                    beforeMeal = 0F,
                    afterMeal = 0F
                )
            } ?: readingStats?.let {
                // Reached only when egvStats is null. If egvStats exists with an average of 0,
                // glucose keeps that 0, isBgDataPresent turns false, and any reading averages go
                // unused.
                Glucose(
                    average = it.average.toFloat(),
                    beforeMeal = it.beforeMealAverage.toFloat(),
                    afterMeal = it.afterMealAverage.toFloat()
                )
            }
        }

        // Pump insulin sets averagePremixed to null and so uses the base Insulin percentage rule,
        // which reports premixed as 0.
        statsBundle.insulinStats.also { insulinStats ->
            val averages = insulinStats.averages as InsulinStatsComputer.InsulinAverages?
            insulin = Insulin(
                averageTotalInsulin = averages?.averageInsulin?.toFloat() ?: 0f,
                averageBolus = averages?.averageBolus?.toFloat() ?: 0f,
                averageBasal = averages?.averageBasal?.toFloat() ?: 0f,
                averagePremixed = null,
                sourceDevices = averages?.sourceDevices ?: emptyList(),
                source = InsulinSource.PUMP
            )
        }

        // Totals are fixed at zero and useAverages is set, so isEmpty here
        // depends only on the average fields.
        statsBundle.croPenInsulinStats.also { croPenInsulinStats ->
            val averages = croPenInsulinStats.averages as PenOrManualInsulinStatsComputer.PenInsulinAverages?
            croPenInsulin = ManualOrPenInsulin(
                averageTotalInsulin = averages?.averageInsulin?.toFloat() ?: 0f,
                averageBolus = averages?.averageBolus?.toFloat() ?: 0f,
                averageBasal = averages?.averageBasal?.toFloat() ?: 0f,
                sourceDevices = averages?.sourceDevices ?: emptyList(),
                averagePremixed = averages?.averagePremixed?.toFloat() ?: 0f,
                totalBolus = 0f,
                totalBasal = 0f,
                totalPremixed = 0f,
                totalInsulin = 0f,
                useAverages = true,
                source = InsulinSource.PEN
            )
        }

        // With showAverages false, getInsulinPercentages uses the total fields built here instead
        // of the averages.
        statsBundle.penInsulinStats.also { penInsulinStats ->
            val averages = penInsulinStats.averages as PenOrManualInsulinStatsComputer.PenInsulinAverages?
            penInsulin = ManualOrPenInsulin(
                averageTotalInsulin = averages?.averageInsulin?.toFloat() ?: 0f,
                averageBolus = averages?.averageBolus?.toFloat() ?: 0f,
                averageBasal = averages?.averageBasal?.toFloat() ?: 0f,
                sourceDevices = averages?.sourceDevices ?: emptyList(),
                averagePremixed = averages?.averagePremixed?.toFloat() ?: 0f,
                totalBolus = averages?.totalBolus?.toFloat() ?: 0f,
                totalBasal = averages?.totalBasal?.toFloat() ?: 0f,
                totalPremixed = averages?.totalPremixed?.toFloat() ?: 0f,
                totalInsulin = averages?.totalInsulin?.toFloat() ?: 0f,
                useAverages = showAverages,
                source = InsulinSource.PEN
            )
        }

        // Built the same way as penInsulin, except that its source is MANUAL.
        statsBundle.manualInsulinStats.also { manualInsulinStats ->
            val averages = manualInsulinStats.averages as PenOrManualInsulinStatsComputer.PenInsulinAverages?
            manualInsulin = ManualOrPenInsulin(
                averageTotalInsulin = averages?.averageInsulin?.toFloat() ?: 0f,
                averageBolus = averages?.averageBolus?.toFloat() ?: 0f,
                averageBasal = averages?.averageBasal?.toFloat() ?: 0f,
                sourceDevices = averages?.sourceDevices ?: emptyList(),
                averagePremixed = averages?.averagePremixed?.toFloat() ?: 0f,
                totalBolus = averages?.totalBolus?.toFloat() ?: 0f,
                totalBasal = averages?.totalBasal?.toFloat() ?: 0f,
                totalPremixed = averages?.totalPremixed?.toFloat() ?: 0f,
                totalInsulin = averages?.totalInsulin?.toFloat() ?: 0f,
                useAverages = showAverages,
                source = InsulinSource.MANUAL
            )
        }

        // Tagged as PEN even though it comes from a separate averageInsulinStats section.
        statsBundle.averageInsulinStats.also { averageInsulinStats ->
            val averages = averageInsulinStats.averages as PenOrManualInsulinStatsComputer.PenInsulinAverages?
            averageInsulin = ManualOrPenInsulin(
                averageTotalInsulin = averages?.averageInsulin?.toFloat() ?: 0f,
                averageBolus = averages?.averageBolus?.toFloat() ?: 0f,
                averageBasal = averages?.averageBasal?.toFloat() ?: 0f,
                sourceDevices = averages?.sourceDevices ?: emptyList(),
                averagePremixed = averages?.averagePremixed?.toFloat() ?: 0f,
                totalBolus = averages?.totalBolus?.toFloat() ?: 0f,
                totalBasal = averages?.totalBasal?.toFloat() ?: 0f,
                totalPremixed = averages?.totalPremixed?.toFloat() ?: 0f,
                totalInsulin = averages?.totalInsulin?.toFloat() ?: 0f,
                useAverages = showAverages,
                source = InsulinSource.PEN
            )
        }

        // With no averages both fields are 0, so Food.isEmpty reports true.
        statsBundle.foodStats.also { foodStats ->
            val averages = foodStats.averages as FoodStatsComputer.FoodAverages?
            food = Food(
                averageCarbs = averages?.averageCarbs?.toFloat() ?: 0f,
                averageCalories = averages?.averageCalories?.toFloat() ?: 0f
            )
        }

        // The miles field is filled from averageDistance as it stands, with no unit conversion
        // here.
        statsBundle.exerciseStats.also { exerciseStats ->
            val averages = exerciseStats.averages as ExerciseStatsComputer.ExerciseAverages?
            exercise = Exercise(
                steps = averages?.averageSteps?.toFloat() ?: 0F,
                duration = averages?.averageDuration?.toFloat() ?: 0F,
                miles = averages?.averageDistance?.toFloat() ?: 0F
            )
        }

        // Unlike the sections above, the stats object itself may be null here. Then all three
        // readings are null and Weight.isEmpty is true.
        statsBundle.weightStats.also { weightStats ->
            val averages = weightStats?.averages as WeightStatsComputer.WeightAverages?
            weight = Weight(
                lastReading = averages?.latest,
                highest = averages?.highest,
                lowest = averages?.lowest,
                sourceDeviceTypes = averages?.sourceDeviceTypes ?: emptyList()
            )
        }

        // Missing averages give null readings, a count of 0 and containsCorruptData false, so
        // containsValidData is false.
        statsBundle.bloodPressureStats.also { bpStats ->
            val averages = bpStats?.averages as BloodPressureStatsComputer.BloodPressureAverages?
            bloodPressure = BloodPressure(
                systolicAverage = averages?.systolicAverage,
                systolicLow = averages?.systolicLow,
                systolicHigh = averages?.systolicHigh,
                diastolicAverage = averages?.diastolicAverage,
                diastolicLow = averages?.diastolicLow,
                diastolicHigh = averages?.diastolicHigh,
                numberOfReadings = averages?.numberOfValidReadings ?: 0,
                containsCorruptData = averages?.containsCorruptData ?: false,
                sourceDeviceTypes = averages?.sourceDeviceTypes ?: emptyList()
            )
        }
    }

    /**
     * Reads care programs that are not soft-deleted, sorted ascending by display name. Rows
     * missing any required field, rows that are not ACTIVE and rows hidden from the patient are
     * dropped.
     */
    fun refreshCarePrograms(dbHelper: GarvelinDatabaseHelper) {
        // Stays null only when the query returns no rows; a non-empty result that filtering
        // reduces to nothing still yields an empty list.
        val gkCarePrograms = dbHelper.careProgramsDao
            .queryBuilder()
            .orderBy("nameUIDisplay", true)
            .where().eq("softDeleted", false)
            .query()
            .takeIf { it.isNotEmpty() }
            ?.let { gkCarePrograms ->
                gkCarePrograms.map { gkCareProgram ->
                    // Only programs with all required fields set are kept
                    listOfNotNull(
                        gkCareProgram.nameUiDisplay,
                        gkCareProgram.description,
                        gkCareProgram.patientUrl,
                        gkCareProgram.status
                    ).takeIf { it.size == CARE_PROGRAM_FIELD_COUNT }
                        ?.let {
                            // The non-null assertions are reached only after the size check has
                            // found all four fields present. A null showToPatient counts as
                            // visible.
                            CareProgram(
                                title = gkCareProgram.nameUiDisplay!!,
                                description = gkCareProgram.description!!,
                                url = gkCareProgram.patientUrl!!,
                                status = gkCareProgram.status!!,
                                showToPatient = gkCareProgram.showToPatient ?: true
                            )
                        }
                }.filterNotNull().filter {
                    // For example, three rows where one lacks patientUrl and one is not ACTIVE
                    // leave a single program.
                    it.status == GKCareProgram.CareProgramStatus.ACTIVE &&
                            it.showToPatient
                }
            }

        // An empty list from filtering is still assigned, which clears any earlier programs.
        if (gkCarePrograms != null) {
            carePrograms = gkCarePrograms
        }
    }

    /**
     * hasMealData is true when either meal average is positive.
     */
    inner class Glucose(
        var average: Float,
        var beforeMeal: Float,
        var afterMeal: Float,
    ) {
        val hasMealData: Boolean
            get() = (beforeMeal > 0f) || (afterMeal > 0f)
    }

    /**
     * Premixed is nullable in the type, but both Insulin classes fill it in: the base class with 0
     * and ManualOrPenInsulin with the utility's value.
     */
    data class InsulinPercentages(
        val bolus: Int,
        val basal: Int,
        val premixed: Int?,
    )

    enum class InsulinSource {
        PEN,
        MANUAL,
        PUMP,
    }

    /**
     * The base isEmpty ignores averagePremixed, which pump data sets to null anyway.
     */
    open inner class Insulin(
        val averageTotalInsulin: Float,
        val averageBolus: Float,
        val averageBasal: Float,
        val averagePremixed: Float?,
        val sourceDevices: List<GKSyncDevice>,
        val source: InsulinSource,
    ) {
        open fun isEmpty(): Boolean =
            averageTotalInsulin == 0F && averageBasal == 0F && averageBolus == 0F

        /**
         * Uses the three-value utility call, so no premixed share is computed.
         */
        open fun getInsulinPercentages(): InsulinPercentages = UserStatsUtility.getInsulinPercentages(
            averageTotalInsulin,
            averageBolus,
            averageBasal
        ).let {
            // Pump insulin has no premixed share, so it is reported as 0.
            InsulinPercentages(it.bolus, it.basal, 0)
        }
    }

    /**
     * The constructor takes a non-null averagePremixed and passes it up to the nullable parent
     * property. The totals are kept alongside the averages so that percentages can use either set.
     */
    inner class ManualOrPenInsulin(
        averageTotalInsulin: Float,
        averageBolus: Float,
        averageBasal: Float,
        sourceDevices: List<GKSyncDevice>,
        averagePremixed: Float,
        val totalBolus: Float,
        val totalBasal: Float,
        val totalPremixed: Float,
        val totalInsulin: Float,
        val useAverages: Boolean = false,
        source: InsulinSource,
    ) : Insulin(
        averageTotalInsulin = averageTotalInsulin,
        averageBolus = averageBolus,
        averageBasal = averageBasal,
        averagePremixed = averagePremixed,
        sourceDevices = sourceDevices,
        source = source,
    ) {
        /**
         * Empty only when all eight numbers are zero; one non-zero total is enough to make it
         * non-empty.
         */
        override fun isEmpty(): Boolean =
            averageTotalInsulin == 0F &&
                    averageBasal == 0F &&
                    averageBolus == 0F &&
                    averagePremixed == 0F &&
                    totalBolus == 0F &&
                    totalBasal == 0F &&
                    totalPremixed == 0F &&
                    totalInsulin == 0F

        /**
         * useAverages picks which four numbers are passed. For example, with useAverages false,
         * totalInsulin 10, totalBolus 6, totalBasal 4 and totalPremixed 0 are used, and the
         * averages are ignored.
         */
        override fun getInsulinPercentages(): InsulinPercentages =
            UserStatsUtility.getInsulinPercentages(
                if (useAverages) {
                    averageTotalInsulin
                } else {
                    totalInsulin
                },
                if (useAverages) {
                    averageBolus
                } else {
                    totalBolus
                },
                if (useAverages) {
                    averageBasal
                } else {
                    totalBasal
                },
                if (useAverages) {
                    averagePremixed
                } else {
                    totalPremixed
                }
            ).let {
                // The non-null assertion throws a NullPointerException if the utility returns a
                // null premixed share.
                InsulinPercentages(it.bolus, it.basal, it.premixed!!)
            }
    }

    /**
     * Empty only when both carbs and calories are exactly zero.
     */
    inner class Food(
        var averageCarbs: Float,
        var averageCalories: Float
    ) {
        fun isEmpty(): Boolean = averageCarbs == 0F &&
                averageCalories == 0F
    }

    /**
     * Empty only when steps, duration and miles are all exactly zero.
     */
    inner class Exercise(
        var steps: Float,
        var duration: Float,
        var miles: Float
    ) {
        fun isEmpty(): Boolean = steps == 0F &&
                duration == 0F &&
                miles == 0F
    }

    /**
     * isEmpty looks only at the three readings; a non-empty sourceDeviceTypes list does not stop
     * Weight from counting as empty.
     */
    inner class Weight(
        var lastReading: Float?,
        var highest: Float?,
        var lowest: Float?,
        val sourceDeviceTypes: List<SyncDeviceType>
    ) {
        fun isEmpty(): Boolean = lastReading == null &&
                highest == null &&
                lowest == null
    }

    /**
     * containsCorruptData and numberOfReadings are stored as given and play no part in
     * containsValidData.
     */
    inner class BloodPressure(
        val systolicAverage: Int?,
        val systolicLow: Int?,
        val systolicHigh: Int?,
        val diastolicAverage: Int?,
        val diastolicLow: Int?,
        val diastolicHigh: Int?,
        val containsCorruptData: Boolean,
        val numberOfReadings: Int,
        val sourceDeviceTypes: List<SyncDeviceType>
    ) {
        /**
         * True only when all six values are non-null and non-zero; for example, diastolicLow of 0
         * makes it false even when the other five are set.
         */
        val containsValidData: Boolean
            get() = systolicAverage?.takeIf { it != 0 } != null &&
                    systolicLow?.takeIf { it != 0 } != null &&
                    systolicHigh?.takeIf { it != 0 } != null &&
                    diastolicAverage?.takeIf { it != 0 } != null &&
                    diastolicLow?.takeIf { it != 0 } != null &&
                    diastolicHigh?.takeIf { it != 0 } != null
    }

    companion object {
        /**
         * Matches the four fields checked with listOfNotNull in refreshCarePrograms; the two must
         * change together.
         */
        private const val CARE_PROGRAM_FIELD_COUNT = 4
    }
}
