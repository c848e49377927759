/*
 * Home summary data source whose emptiness depends on both BG data and logged add-event totals.
 */
package com.garvelin.logbook.datasource

class HomeDataSource: BaseHomeDataSource() {

    /**
     * True if any of the seven totals is non-zero. Each `!!` throws if exercise, insulin,
     * croPenInsulin or food is still null.
     */
    fun isAddEventDataPresent() =
        !(exercise!!.steps == 0f &&
                exercise!!.duration == 0f &&
                exercise!!.miles == 0f &&
                insulin!!.averageTotalInsulin == 0f &&
                croPenInsulin!!.averageTotalInsulin == 0f &&
                food!!.averageCarbs == 0f &&
                food!!.averageCalories == 0f)

    override val isEmpty: Boolean
        get() = !isBgDataPresent && !isAddEventDataPresent()
}
