/*
 * Sorts a systolic/diastolic reading into a blood pressure category under either a USA or an
 * international scheme. findCategoryMatch picks one of two fixed, ordered lists of category
 * instances and returns the first category whose systolic and diastolic ranges satisfy its
 * ConditionComparator. Each category holds two exclusive ranges, a combining rule, and Android
 * string and color resource ids for display. Every international category also extends Usa, so
 * both lists share one element type and one matching routine.
 */
package com.garvelin.logbook.utility

import com.garvelin.logbook.R

object BloodPressureUtil {
    /**
     * Order matters: the scan returns the first match, so a reading meeting an earlier AND
     * category never reaches the OR stages. For example, 125/85 fails Normal and Elevated on
     * diastolic and HypertensionStage2 on both, then matches HypertensionStage1 on diastolic 85 in (79, 90).
     */
    private val usa = listOf(
        BloodPressureCategory.Usa.Normal(),
        BloodPressureCategory.Usa.Elevated(),
        BloodPressureCategory.Usa.HypertensionStage2(),
        BloodPressureCategory.Usa.HypertensionStage1()
    )

    /**
     * AND_OR matches when one value lies in range and the other is not above its range, first hit
     * wins. For example, 125/82 fails Optimal on systolic and then
     * matches Normal, since 125 lies in (119, 130).
     */
    private val international = listOf(
        BloodPressureCategory.International.Optimal(),
        BloodPressureCategory.International.Normal(),
        BloodPressureCategory.International.HighNormal(),
        BloodPressureCategory.International.IsolatedSystolicHypertension(),
        BloodPressureCategory.International.Grade1Hypertension(),
        BloodPressureCategory.International.Grade2Hypertension(),
        BloodPressureCategory.International.Grade3Hypertension()
    )

    /**
     * Returns one of two shared lists built once when the object initializes. The element type is
     * Usa? because every International category class also extends Usa.
     */
    private fun getBloodPressureCategoryList(isUsa: Boolean): List<BloodPressureCategory.Usa?> {
        return if (isUsa) usa else international
    }

    /**
     * Chooses the scheme from isFromUsa and returns the first matching category. For example,
     * 118/78 gives Normal under USA and Optimal under the international scheme, since each is the
     * first entry and uses AND with ranges (MIN, 120) and (MIN, 80).
     */
    fun findCategoryMatch(
        systolic: Int,
        diastolic: Int,
        isFromUsa: Boolean
    ): BloodPressureCategory {
        return findCategoryMatch(getBloodPressureCategoryList(isFromUsa), systolic, diastolic)
    }

    // Ranges are exclusive on both ends; the first category whose condition holds wins.
    private fun findCategoryMatch(
        categories: List<BloodPressureCategory?>,
        systolic: Int,
        diastolic: Int
    ): BloodPressureCategory {
        // Nulls are dropped before the scan. If no category matches, first throws
        // NoSuchElementException. In the USA list, a reading where both values are Int.MAX_VALUE
        // matches nothing, because no range's exclusive lessThan admits Int.MAX_VALUE itself.
        return categories.filterNotNull().first { category: BloodPressureCategory ->
            val systolicIsInRange =
                systolic < category.systolicRange.lessThan && systolic > category.systolicRange.greaterThan
            // Both checks are strict, so a value equal to a bound lies outside the range. For
            // example, 120 is not in Normal's (MIN, 120) but is in Elevated's (119, 130).
            val diastolicIsInRange =
                diastolic < category.diastolicRange.lessThan && diastolic > category.diastolicRange.greaterThan
            // AND needs both values in range, while OR needs either. AND_OR needs either value in
            // range with the other not above its range.
            when (category.conditionComparator) {
                BloodPressureCategory.ConditionComparator.AND -> systolicIsInRange && diastolicIsInRange
                BloodPressureCategory.ConditionComparator.OR -> systolicIsInRange || diastolicIsInRange
                // The "not above" test compares only against lessThan, so a value below its range
                // still qualifies. For example, 135/70 under the international scheme fails
                // Normal, then matches HighNormal, because 135 lies in (129, 140) and 70 < 90.
                BloodPressureCategory.ConditionComparator.AND_OR ->
                    (systolicIsInRange && diastolic < category.diastolicRange.lessThan) ||
                        (diastolicIsInRange && systolic < category.systolicRange.lessThan)
                else -> systolicIsInRange || diastolicIsInRange
            }
        }
    }

    /**
     * Base type of every category. Subclasses redeclare each property as an override with a
     * default value and pass the same values up to this constructor.
     */
    sealed class BloodPressureCategory(
        open val categoryNameId: Int,
        open val systolicRange: BPRange,
        open val diastolicRange: BPRange,
        open val conditionComparator: ConditionComparator,
        open val colorId: Int
    ) {

        /**
         * The four USA categories. In the usa list HypertensionStage2 comes before Stage1, so a
         * reading that qualifies for both OR categories gets the higher stage. For example, 145/85
         * matches Stage2 on systolic before Stage1 could match on diastolic 85.
         */
        sealed class Usa(
            categoryNameId: Int,
            systolicRange: BPRange,
            diastolicRange: BPRange,
            conditionComparator: ConditionComparator,
            colorId: Int
        ) : BloodPressureCategory(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId) {
            data class Normal(
                override val categoryNameId: Int = R.string.normal,
                override val systolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 120),
                override val diastolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 80),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND,
                override val colorId: Int = R.color.bpNormal
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            /**
             * Example: 125/75 fails Normal on systolic, then matches here because 125 lies in
             * (119, 130) and 75 < 80.
             */
            data class Elevated(
                override val categoryNameId: Int = R.string.elevated,
                override val systolicRange: BPRange = BPRange(greaterThan = 119, 130),
                override val diastolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 80),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND,
                override val colorId: Int = R.color.bgHigh
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            data class HypertensionStage1(
                override val categoryNameId: Int = R.string.hypertension_stage_1,
                override val systolicRange: BPRange = BPRange(greaterThan = 129, 140),
                override val diastolicRange: BPRange = BPRange(greaterThan = 79, 90),
                override val conditionComparator: ConditionComparator = ConditionComparator.OR,
                override val colorId: Int = R.color.bgVeryHigh
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            /**
             * Using Int.MAX_VALUE as lessThan leaves the upper side open. Under OR, any systolic
             * of 140 or more, or any diastolic of 90 or more, below that limit matches.
             */
            data class HypertensionStage2(
                override val categoryNameId: Int = R.string.hypertension_stage_2,
                override val systolicRange: BPRange = BPRange(greaterThan = 139, lessThan = Int.MAX_VALUE),
                override val diastolicRange: BPRange = BPRange(greaterThan = 89, lessThan = Int.MAX_VALUE),
                override val conditionComparator: ConditionComparator = ConditionComparator.OR,
                override val colorId: Int = R.color.bpHigh2
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)
        }

        /**
         * International has no properties and no supertype. It only groups the international
         * categories, and each of them extends Usa to share the base properties.
         */
        sealed class International {
            data class Optimal(
                override val categoryNameId: Int = R.string.optimal,
                override val systolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 120),
                override val diastolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 80),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND,
                override val colorId: Int = R.color.positiveOnSurface
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            /**
             * Example for the diastolic branch of AND_OR: 115/83 fails Optimal on diastolic. It
             * then matches here because 83 lies in (79, 85) and 115 < 130.
             */
            data class Normal(
                override val categoryNameId: Int = R.string.normal,
                override val systolicRange: BPRange = BPRange(greaterThan = 119, 130),
                override val diastolicRange: BPRange = BPRange(greaterThan = 79, 85),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND_OR,
                override val colorId: Int = R.color.bpNormal
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            data class HighNormal(
                override val categoryNameId: Int = R.string.high_normal,
                override val systolicRange: BPRange = BPRange(greaterThan = 129, 140),
                override val diastolicRange: BPRange = BPRange(greaterThan = 84, 90),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND_OR,
                override val colorId: Int = R.color.bgHigh
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            data class Grade1Hypertension(
                override val categoryNameId: Int = R.string.grade_1_hypertension,
                override val systolicRange: BPRange = BPRange(greaterThan = 139, 160),
                override val diastolicRange: BPRange = BPRange(greaterThan = 89, 100),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND_OR,
                override val colorId: Int = R.color.bgVeryHigh
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            data class Grade2Hypertension(
                override val categoryNameId: Int = R.string.grade_2_hypertension,
                override val systolicRange: BPRange = BPRange(greaterThan = 159, 180),
                override val diastolicRange: BPRange = BPRange(greaterThan = 99, 110),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND_OR,
                override val colorId: Int = R.color.bpHigh2
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            /**
             * Example: 170/115 fails Grade2Hypertension, because 115 is at or above its diastolic
             * limit of 110 and not inside (99, 110). It then matches here, because 115 lies in
             * (109, MAX) and 170 < Int.MAX_VALUE.
             */
            data class Grade3Hypertension(
                override val categoryNameId: Int = R.string.grade_3_hypertension,
                override val systolicRange: BPRange = BPRange(greaterThan = 179, lessThan = Int.MAX_VALUE),
                override val diastolicRange: BPRange = BPRange(greaterThan = 109, lessThan = Int.MAX_VALUE),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND_OR,
                override val colorId: Int = R.color.bpHigh3
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)

            /**
             * AND with systolic above 139 and diastolic below 90. In the international list this
             * category comes before Grade1Hypertension, so 150/70 lands here. A reading of 150/95
             * fails on diastolic and falls through to Grade1Hypertension, where 150 lies in (139,
             * 160) and 95 < 100.
             */
            data class IsolatedSystolicHypertension(
                override val categoryNameId: Int = R.string.isolated_systolic_hypertension,
                override val systolicRange: BPRange = BPRange(greaterThan = 139, lessThan = Int.MAX_VALUE),
                override val diastolicRange: BPRange = BPRange(greaterThan = Int.MIN_VALUE, 90),
                override val conditionComparator: ConditionComparator = ConditionComparator.AND,
                override val colorId: Int = R.color.bpHigh2
            ) : Usa(categoryNameId, systolicRange, diastolicRange, conditionComparator, colorId)
        }

        /**
         * Selects how the matcher combines a category's two range checks. Each category fixes its
         * own rule through its default conditionComparator.
         */
        enum class ConditionComparator {
            AND, OR, AND_OR
        }
    }

    /**
     * Both bounds are exclusive: greaterThan 119 with lessThan 130 accepts 120 through 129.
     * Int.MIN_VALUE or Int.MAX_VALUE as a bound leaves that side open but still excludes the
     * extreme value itself.
     */
    data class BPRange(
        val greaterThan: Int,
        val lessThan: Int
    )
}
