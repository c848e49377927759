/*
 * Moves the navigation buttons inside a ConstraintLayout, and implements () -> Unit so it can be
 * passed anywhere a plain callback is expected. First it pins dailyLogButton below
 * pgsHealthcareButton. If either button's label has wrapped onto more than one line, it then
 * stacks devicesButton under dailyLogButton, with both spanning the parent width.
 */
package com.garvelin.logbook.activity

import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.garvelin.logbook.R

internal class RedesignNavigationAction(
    private val constraintLayout: ConstraintLayout,
    private val dailyLogButton: Button,
    private val devicesButton: Button,
    private val buttonsDistance: Int
) : () -> Unit {
    override fun invoke() {
        applyConstraints()
    }

    private fun applyConstraints() {
        val constraintSet = ConstraintSet().apply {
            clone(constraintLayout)

            val distance = buttonsDistance
            connect(R.id.dailyLogButton, ConstraintSet.TOP, R.id.pgsHealthcareButton, ConstraintSet.BOTTOM, distance)
            // Clearing the bottom anchor leaves dailyLogButton hanging from its top constraint
            // alone.
            clear(R.id.dailyLogButton, ConstraintSet.BOTTOM)

            applyTo(constraintLayout)
        }

        // lineCount is 0 until the buttons have been laid out, so the stacked layout applies only
        // when this runs after layout.
        val dailyLogLines = dailyLogButton.lineCount
        val devicesLines = devicesButton.lineCount

        // Stack the buttons vertically when either label wraps
        if (dailyLogLines > 1 || devicesLines > 1) {
            ConstraintSet().apply {
                val distance = buttonsDistance
                // The second set starts from the first one, so the top anchor and the cleared
                // bottom carry over.
                clone(constraintSet)

                // Each margin equals buttonsDistance. For example, with 16 each button sits 16
                // from both parent edges, and devicesButton sits 16 below dailyLogButton.
                connect(R.id.dailyLogButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, distance)
                connect(R.id.dailyLogButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, distance)
                connect(R.id.devicesButton, ConstraintSet.TOP, R.id.dailyLogButton, ConstraintSet.BOTTOM, distance)
                connect(R.id.devicesButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, distance)
                connect(R.id.devicesButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, distance)

                applyTo(constraintLayout)
            }
        }
    }
}
