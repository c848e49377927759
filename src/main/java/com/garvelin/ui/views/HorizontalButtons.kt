/*
 * Wraps a fixed row of five GarvelinButton views, inflated from a layout, in a horizontally
 * scrolling container. Callers pick a button by ButtonKind, and getView resolves it to the view
 * that was looked up, so they can attach click callbacks or change its visibility. The bolus
 * calculator button starts hidden unless CloudConnectionUtil.isHediaSeatAvailable returns true.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView

import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.ui.R

class HorizontalButtons @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    enum class ButtonKind {
        ADD,
        FOOD,
        INSULIN,
        NOTES,
        BOLUS_CALCULATOR
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflation
     * must stay above the findViewById properties or their casts fail.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_horizontal_buttons, this, true)
    }

    private val addButton = findViewById(R.id.addButton) as GarvelinButton
    private val bolusCalculatorButton = findViewById(R.id.bolusCalculatorButton) as GarvelinButton
    private val foodButton = findViewById(R.id.foodButton) as GarvelinButton
    private val insulinButton = findViewById(R.id.insulinButton) as GarvelinButton
    private val notesButton = findViewById(R.id.notesButton) as GarvelinButton

    // Runs after the buttons above have been looked up
    init {
        regulateBolusCalculatorVisibility()
    }

    /**
     * The when is exhaustive, so a new ButtonKind constant will not compile until it is mapped to
     * a view here.
     */
    private fun getView(buttonKind: ButtonKind): View = when (buttonKind) {
        ButtonKind.ADD ->
            addButton
        ButtonKind.BOLUS_CALCULATOR ->
            bolusCalculatorButton
        ButtonKind.FOOD ->
            foodButton
        ButtonKind.INSULIN ->
            insulinButton
        ButtonKind.NOTES ->
            notesButton
    }

    private fun regulateBolusCalculatorVisibility() {
        // This is checked once, at construction, and setVisibility(BOLUS_CALCULATOR, ...) can
        // override it later.
        bolusCalculatorButton.visibility = if (CloudConnectionUtil.isHediaSeatAvailable(context)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * This replaces any listener already on that button, ignores the clicked view and only runs
     * callback.
     */
    fun setOnClickListener(buttonKind: ButtonKind, callback: () -> Unit) {
        getView(buttonKind).setOnClickListener({callback.invoke()})
    }

    fun setVisibility(buttonKind: ButtonKind, visibility: Int) {
        getView(buttonKind).visibility = visibility
    }
}
