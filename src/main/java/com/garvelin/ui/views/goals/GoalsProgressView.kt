/*
 * Shows how many goals are done as a text line and a progress bar inflated from
 * view_goals_progress_bar. Each setter stores its count and refreshes both children from the pair,
 * so the two counts may be set in any order.
 */
package com.garvelin.ui.views.goals

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class GoalsProgressView : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Both start at 0, so a first setCompletedGoals before setTotalGoals computes its percentage
     * with a zero total.
     */
    private var completedGoals = 0
    private var totalGoals = 0

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_goals_progress_bar, this, true)
    }

    private fun refreshCompletedText() {
        findViewById<GarvelinTextView>(R.id.completedText).text =
                ViewModel.getCompletedText(context, totalGoals, completedGoals)
        findViewById<ProgressBar>(R.id.progressBar).progress =
                ViewModel.getCompletedPercentage(totalGoals, completedGoals)
    }

    fun setCompletedGoals(completedGoals: Int) {
        this.completedGoals = completedGoals
        refreshCompletedText()
    }

    fun setTotalGoals(totalGoals: Int) {
        this.totalGoals = totalGoals
        refreshCompletedText()
    }

    object ViewModel {
        fun getCompletedText(context: Context, totalGoals: Int, completedGoals: Int): String {
            return context.getString(R.string.goals_completed,
                    completedGoals.toString(), totalGoals.toString())
        }
        /**
         * Truncates toward zero: 2 of 3 gives 66.67, shown as 66. The division is done in doubles,
         * so 0 of 0 gives NaN, which toInt turns into 0, and a positive count over a total of 0
         * gives Int.MAX_VALUE.
         */
        fun getCompletedPercentage(totalGoals: Int, completedGoals: Int): Int =
                (completedGoals.toDouble() / totalGoals.toDouble() * 100).toInt()
    }
}
