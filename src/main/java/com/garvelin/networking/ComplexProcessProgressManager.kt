/*
 * Combines per-step progress into one 0–100 figure. At construction each component gets a share of
 * 100 in proportion to its participation value. update() moves forward through the list in order
 * until it reaches the reporting component's tag. It never moves backwards, and every skipped step
 * counts as finished. Finished shares build up in totalProgress, while the current step adds a
 * partial amount. The methods that change state are synchronized.
 */
package com.garvelin.networking

import kotlin.math.abs

class ComplexProcessProgressManager(components: List<ComplexProcessComponent>) {

    /**
     * Each component's share is its value over the sum, times 100, and the last component takes
     * whatever remains. For example, values 0.1, 0.5 and 0.9 give about 6.67 and 33.33, leaving 60
     * for the last. A zero sum is replaced by 0.1 to avoid dividing by zero.
     */
    private val components: Array<Component> = components.run {
        var cumulativeNormalizedParticipation = 0.0
        val sumOfParticipationValues = map { it.participationValue }.sum()
            .let {
                if (it == 0.0) ComplexProcessComponent.PARTICIPATION_VALUE_LOW else it
            }
        return@run mapIndexed { index, complexProcessComponent ->
            val normalizedParticipation = if (index < lastIndex) complexProcessComponent.participationValue
                .div(sumOfParticipationValues)
                .times(FULL_PROGRESS)
                .also {
                    cumulativeNormalizedParticipation += it
                }
            else FULL_PROGRESS - cumulativeNormalizedParticipation

            return@mapIndexed Component(complexProcessComponent, normalizedParticipation)
        }.toTypedArray()
    }

    private var totalProgress = 0.0
    private var currentComponentIndex = 0
    private var currentComponentProgress = 0.0

    @Synchronized
    private fun nextComponent() {
        if (currentComponentIndex >= components.size) {
            return
        }
        totalProgress += components[currentComponentIndex].normalizedParticipation
        currentComponentIndex++
    }

    @Synchronized
    fun update(complexProcessComponent: ComplexProcessComponent, componentProgress: Int): Int {
        return if (currentComponentIndex >= components.size) {
            FULL_PROGRESS.toInt()
        } else {
            // A tag not found ahead in the list skips to the end, and the call reports 100.
            while (components[currentComponentIndex].complexProcessComponent.tag != complexProcessComponent.tag) {
                nextComponent()
                if (currentComponentIndex >= components.size) {
                    return FULL_PROGRESS.toInt()
                }
            }
            // Exactly 100 closes the component: its share moves into totalProgress and the partial
            // amount resets to 0. Otherwise, 50 on a 60-share component gives 30.
            currentComponentProgress = componentProgress.toDouble()
                .takeUnless { it == FULL_PROGRESS }
                ?.div(FULL_PROGRESS)
                ?.times(components[currentComponentIndex].normalizedParticipation)
                ?: 0.0.also {
                    nextComponent()
                }
            getProgress()
        }
    }

    fun getProgress() =
        totalProgress.plus(currentComponentProgress).toInt()

    /**
     * Depends only on the shares of finished components, not on partial progress.
     */
    fun isComplete(): Boolean =
        abs(FULL_PROGRESS - totalProgress) <= ROUNDING_ERROR_TOLERANCE

    private class Component(
        var complexProcessComponent: ComplexProcessComponent,
        var normalizedParticipation: Double
    )

    companion object {
        const val FULL_PROGRESS = 100.0
        // Allowed floating-point error when the summed shares are compared to FULL_PROGRESS
        private const val ROUNDING_ERROR_TOLERANCE = 0.005
    }
}
