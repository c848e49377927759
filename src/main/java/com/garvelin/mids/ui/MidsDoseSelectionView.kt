/*
 * Inflates a layout that holds a recommended dose and a current dose, and makes the two act as a
 * two-way toggle. Every constructor calls initView, which inflates the layout and binds the four
 * lateinit views. initDoses must be called after that to fill in the texts and install the click
 * listeners. Picking one side bolds its value, disables its container, re-enables the other one
 * and then notifies the listener. initDoses ends by clicking the recommended side, so that side
 * starts out selected and the listener gets onRecommendedSelected straight away.
 */
package com.garvelin.mids.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.fragment.NewDoseFragment

/**
 * The following component consists of two views each with the appropriate
 * recommended/current dose values. Upon tapping on the container around a value, its value
 * is shown in bold and its container gets disabled.
 *
 */
class MidsDoseSelectionView : RelativeLayout {
    /**
     * Kept from construction so initDoses can format the dose strings with the same context the
     * layout was inflated with.
     */
    private lateinit var mContext : Context
    private lateinit var mRecommendedContainer : RelativeLayout
    private lateinit var mRecommendedValue : GarvelinTextView
    private lateinit var mCurrentContainer : RelativeLayout
    private lateinit var mCurrentValue: GarvelinTextView

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr : Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes : Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView(context)
    }

    fun initDoses(recommendedDose : Int, currentDose : Int, doseSelectionListener : NewDoseFragment.DoseSelectionListener) {
        // Both values go through the same units format string, with the integer passed as text.
        mRecommendedValue.text = mContext.getString(R.string.mids_dose_with_units_string, Integer.toString(recommendedDose))
        mCurrentValue.text = mContext.getString(R.string.mids_dose_with_units_string, Integer.toString(currentDose))

        // A view that is disabled ignores touch clicks, so disabling the chosen container stops a
        // second tap from reporting the same choice to the listener again.
        mRecommendedContainer.setOnClickListener {
            mRecommendedValue.setTypeface(null, Typeface.BOLD)
            mCurrentValue.setTypeface(null, Typeface.NORMAL)
            mRecommendedContainer.setEnabled(false)
            mCurrentContainer.setEnabled(true)

            doseSelectionListener.onRecommendedSelected()
        }

        mCurrentContainer.setOnClickListener {
            mRecommendedValue.setTypeface(null, Typeface.NORMAL)
            mCurrentValue.setTypeface(null, Typeface.BOLD)
            mRecommendedContainer.setEnabled(true)
            mCurrentContainer.setEnabled(false)
            doseSelectionListener.onCurrentSelected()
        }

        // Runs the recommended listener right away, because the container is still enabled here.
        // This sets the starting bold and enabled states and calls onRecommendedSelected before
        // initDoses returns.
        mRecommendedContainer.performClick()
    }

    fun initView(context : Context) {
        mContext = context
        // With attachToRoot set to true, the inflated views become children of this layout, so the
        // findViewById calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.mids_dose_selection_view, this, true)

        mRecommendedContainer = findViewById(R.id.recommended_dose_container)
        mRecommendedValue = findViewById(R.id.recommended_value)
        mCurrentContainer = findViewById(R.id.current_dose_container)
        mCurrentValue = findViewById(R.id.current_dose_value)
    }
}
