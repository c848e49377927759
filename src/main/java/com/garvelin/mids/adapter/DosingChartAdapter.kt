/*
 * Shows each glucose adjustment band of a treatment plan as a TreatmentPlanRangeView, passing the
 * band's correction units, glucose bounds and correction kind to that view. The target range is
 * stored on the view class when the adapter is built.
 */
package com.garvelin.mids.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.ui.TreatmentPlanRangeView

class DosingChartAdapter(
    private val context: Context, private val glucoseAdjustments: Array<GKTreatmentPlan.GlucoseAdjustment>,
    targetMin: Int, targetMax: Int
) :
    BaseAdapter() {

    /**
     * These are set on the class and not on one view, so all range views share them and a later
     * adapter overwrites them.
     */
    init {
        TreatmentPlanRangeView.targetRangeMin = targetMin
        TreatmentPlanRangeView.targetRangeMax = targetMax
    }

    override fun getCount(): Int = glucoseAdjustments.size

    override fun getItem(position: Int): Any = glucoseAdjustments.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Rows are for display only and cannot be selected or clicked.
     */
    override fun isEnabled(position: Int): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val treatmentPlanRangeView = TreatmentPlanRangeView(context)

        val item: GKTreatmentPlan.GlucoseAdjustment = glucoseAdjustments.get(position)
        val doseCorrection = item.insulinCorrectionUnits.toInt()
        val minimumBeforeUnits = item.glucoseMinimum.toInt()
        // A missing maximum is passed on as 0.
        val maximumBeforeUnits = (item.glucoseMaximum ?: 0).toInt()
        val insulinCorrection: GKTreatmentPlan.InsulinCorrection = item.insulinCorrection

        treatmentPlanRangeView.setDoseAdjustmentRange(
            doseCorrection, minimumBeforeUnits, maximumBeforeUnits, insulinCorrection
        )
        return treatmentPlanRangeView
    }
}
