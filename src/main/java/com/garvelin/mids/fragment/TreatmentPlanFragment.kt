/*
 * Shows the active treatment plan as header text plus a dosing chart. onCreateView binds the
 * views, caches the context and the plan held by MidsManager, then calls initText and initChart,
 * which both read those cached fields and so must run after them. The chart combines the plan's
 * glucose adjustments with a target-range row whose dose stays the same, ordered from the highest
 * glucose band down.
 */
package com.garvelin.mids.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.adapter.DosingChartAdapter
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan

class TreatmentPlanFragment : Fragment() {

    private lateinit var mContext: Context
    private lateinit var mTreatmentPlan: GKTreatmentPlan
    private lateinit var mTreatmentPlanText: GarvelinTextView
    private lateinit var mLastUpdated: GarvelinTextView
    private lateinit var mChart: ListView

    /**
     * Builds a chart row for the target range itself: zero correction units, KEEP_SAME, and the
     * plan's own minimum and maximum as bounds.
     */
    private fun getTargetRange(): GKTreatmentPlan.GlucoseAdjustment {
        return GKTreatmentPlan.GlucoseAdjustment().apply {
            insulinCorrectionUnits = 0
            glucoseMinimum = mTreatmentPlan.targetRangeMin
            glucoseMaximum = mTreatmentPlan.targetRangeMax
            insulinCorrection = GKTreatmentPlan.InsulinCorrection.KEEP_SAME
        }
    }

    private fun initChart() {
        val targetRange = getTargetRange()
        val adjustments = mTreatmentPlan.glucoseAdjustments
                .toMutableList()
                .apply {
                    add(targetRange)
                }
                .toTypedArray()
                .apply {
                    // Sorts by glucoseMinimum as an Int, highest first; minimums 250, 180 and a
                    // target of 80 end up in the order 250, 180, 80. Because the target row is
                    // always added, the array is never empty.
                    if (size > 1) {
                        sortByDescending { it.glucoseMinimum.toInt() }
                    }
                }

        // The adapter receives the target bounds separately as well as inside the rows.
        mChart.adapter = DosingChartAdapter(mContext, adjustments, targetRange.glucoseMinimum.toInt(), targetRange.glucoseMaximum.toInt())
    }

    private fun initText() {
        val treatmentPlanState = MidsManager.sharedInstance().state
        // Uses the latest revision when there is one, otherwise the latest prescribed adjustment;
        // if both are null, the two text views keep their layout defaults.
        val currentRevision = treatmentPlanState.getLatestRevision(mContext) ?:
                MidsManager.sharedInstance().state.getLatestPrescribedAdjustment(mContext)
        currentRevision?.let {
            mTreatmentPlanText.text = getString(R.string.mids_treatment_plan_text, mTreatmentPlan.clinicianName)
            // The date shown comes from the chosen revision or adjustment, not from the plan.
            mLastUpdated.text = getString(R.string.mids_treatment_plan_last_updated, LocalizedDateUtil.formatGmtDateAmericanSlashes(it.localDate))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mids_treatment_plan, container, false)

        mTreatmentPlanText = view.findViewById(R.id.treatment_plan_text)
        mLastUpdated = view.findViewById(R.id.last_updated)
        mChart = view.findViewById(R.id.dosing_chart)

        mContext = requireContext()
        // Requires a loaded plan; the !! throws a NullPointerException if MidsManager has none.
        mTreatmentPlan = MidsManager.sharedInstance().treatmentPlan!!

        initText()
        initChart()

        return view
    }
}
