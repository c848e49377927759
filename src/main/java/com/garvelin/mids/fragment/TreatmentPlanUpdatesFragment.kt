/*
 * Lists the fields a clinician changed in a revised patient adjustment. onCreateView calls
 * loadData to read the clinician name and revised adjustment from the arguments, then initViews,
 * then initData. This order matters because initData uses both the arguments and the bound views.
 * initData closes the activity when there is no treatment plan. Otherwise it builds an ordered map
 * of label to new value and shows it through an adapter, or shows a general subtitle when the map
 * is empty.
 */
package com.garvelin.mids.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.adapter.TreatmentPlanUpdatesAdapter
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.util.ConversionUtil
import com.garvelin.util.StringUtility

class TreatmentPlanUpdatesFragment : GarvelinBaseFragment() {

    private lateinit var mTreatmentPlan: GKTreatmentPlan
    private lateinit var mClinicianName: String
    private lateinit var mRevisedAdjustment: GKPatientAdjustment
    private lateinit var mSubtitle: GarvelinTextView
    private lateinit var mChangesList: ListView

    /**
     * A LinkedHashMap keeps rows in insertion order: titration, target range, insulin, dose,
     * provider. Keys are localized labels, so a second write with the same label replaces the
     * first.
     */
    private fun createMapOfChanges(treatmentPlan: GKTreatmentPlan): LinkedHashMap<String, String> {
        val mapOfChanges = LinkedHashMap<String, String>()

        mRevisedAdjustment.treatmentPlanChanges?.let { changes ->
            changes.titrationPeriod?.let {
                // Only values above 1 take the plural; 3 gives "days", while 1 or 0 gives "day".
                val days = if (it.newValue.toInt() > 1) getString(R.string.days) else getString(R.string.day)
                val titration = String.format("%s %s", it.newValue, days)
                mapOfChanges[getString(R.string.titration_period)] = titration
            }

            // If only the minimum changed, the maximum falls back to the plan's current value.
            // Both bounds are converted from internal units to mg/dL and cut to whole numbers.
            changes.targetRangeMin?.let {
                val range = getString(R.string.target_range_format,
                        ConversionUtil.internalToMgdl(it.newValue.toInt()).toInt().toString(),
                        ConversionUtil.internalToMgdl(changes.targetRangeMax?.newValue?.toInt()
                                ?: treatmentPlan.targetRangeMax).toInt().toString(),
                        getString(R.string.space_mg_dl))
                mapOfChanges[getString(R.string.target_range_colon)] = range
            }

            // When both bounds changed, this block writes the same key with the same two new
            // values, so a single range row remains.
            changes.targetRangeMax?.let {
                val range = getString(R.string.target_range_format,
                        ConversionUtil.internalToMgdl(changes.targetRangeMin?.newValue?.toInt()
                                ?: treatmentPlan.targetRangeMin).toInt().toString(),
                        ConversionUtil.internalToMgdl(it.newValue.toInt()).toInt().toString(),
                        getString(R.string.space_mg_dl))
                mapOfChanges[getString(R.string.target_range_colon)] = range
            }

            changes.insulinType?.let {
                val type = StringUtility.toUpperCaseFirstChar(getString(R.string.insulin))
                val insulinType = it.newValue.toCapitalizedString()
                mapOfChanges[type] = insulinType
            }

            changes.currentDose?.let {
                val title = getString(R.string.daily_dose)
                // The new dose is placed into the units format string as text.
                val dose = getString(R.string.mids_dose_with_units_string, "${it.newValue}")
                mapOfChanges[title] = dose
            }

            changes.clinicianName?.let {
                val clinician = getString(R.string.mids_provider)
                val name: String = mRevisedAdjustment.treatmentPlanChanges.clinicianName.newValue
                mapOfChanges[clinician] = name
            }
        }

        return mapOfChanges
    }

    private fun initData() {
        val statePlan = MidsManager.sharedInstance().treatmentPlan
        if (statePlan != null) {
            mTreatmentPlan = statePlan
            mSubtitle.text = getString(R.string.provider_made_changes_treatment_plan, mClinicianName)
            val mapOfChanges = createMapOfChanges(mTreatmentPlan)
            // Nothing changed, so the general subtitle replaces the specific one and no adapter is
            // attached.
            if (mapOfChanges.size == 0) {
                mSubtitle.text = getString(R.string.provider_made_changes_treatment_plan_general, mClinicianName)
            } else {
                mChangesList.adapter = TreatmentPlanUpdatesAdapter(requireActivity(), mapOfChanges)
            }
        } else {
            // Without a plan the host activity is closed and the list is never filled.
            activity?.finish()
        }
    }

    private fun initViews(view: View) {
        mSubtitle = view.findViewById(R.id.subtitle)
        mChangesList = view.findViewById(R.id.updates_list_view)
        // A divider height of zero keeps rows flush with no separator lines.
        mChangesList.dividerHeight = 0
    }

    private fun loadData() {
        // Arguments must contain both "clinician" and "revisedAdjustment". A missing key throws at
        // the !!. If the arguments are null, the lateinit fields stay unset and initData fails
        // when it reads them.
        arguments?.let {
            mClinicianName = it.getString("clinician")!!
            mRevisedAdjustment = it.getParcelable("revisedAdjustment")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mids_plan_updates, container, false).apply {
            loadData()
            initViews(this)
            initData()
        }
    }
}
