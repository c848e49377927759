/*
 * Shows a summary of the treatment: the dose with units, the insulin and fasting-reading times,
 * the next checkup date and a status label. The child views are bound once in init. updateStatus
 * fills them from a MidsStatus value plus the shared MidsManager state. A single test decides
 * three things: whether the status string contains the STARTED status value. It picks in-progress
 * or suspended wording, current-dose or last-dose naming, and whether the checkup rows are shown.
 */
package com.garvelin.mids.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan

class MidsSummaryStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private val midsStatusText: GarvelinTextView
    private val currentDoseUnitsText: GarvelinTextView
    private val currentDoseNameText: GarvelinTextView

    private val takeInsulinTimeText: GarvelinTextView
    private val takeFastReadingTimeText: GarvelinTextView
    private val nextCheckupText: GarvelinTextView
    private val nextCheckupTimeText: GarvelinTextView

    init {
        LayoutInflater.from(context).inflate(R.layout.mids_summary_status_view, this, true)

        midsStatusText = findViewById(R.id.midsStatusText)
        currentDoseUnitsText = findViewById(R.id.currentDoseUnitsText)
        currentDoseNameText = findViewById(R.id.currentDoseNameText)
        takeInsulinTimeText = findViewById(R.id.takeInsulinTimeText)
        takeFastReadingTimeText = findViewById(R.id.takeFastReadingTimeText)
        nextCheckupText = findViewById(R.id.nextCheckupText)
        nextCheckupTimeText = findViewById(R.id.nextCheckupTimeText)
    }

    fun updateStatus(midsStatus: MidsStatusView.MidsStatus) {
        currentDoseUnitsText.text = context.getString(R.string.mids_dose_with_units_string,
                midsStatus.dose.toString()
        )

        takeInsulinTimeText.text = midsStatus.timeOfDose
        takeFastReadingTimeText.text = midsStatus.timeOfFbg
        // The checkup date comes from MidsManager and not from midsStatus, so it follows the
        // manager's state at the moment of the call.
        nextCheckupTimeText.text = MidsManager.getDoseCheckupDateString(context)

        // Read again on every update. The test below is a substring match, so any status text that
        // contains the STARTED value counts as in progress.
        val statusString: String = MidsManager.sharedInstance().state.statusString
        midsStatusText.text =
                context.getString(
                    if (statusString?.contains(GKTreatmentPlan.Status.STARTED.jsonValue)
                        == true
                    ) {
                        R.string.mids_in_progress_status
                    } else {
                        R.string.mids_suspended_status
                    }
                )
        currentDoseNameText.text =
            if (statusString?.contains(GKTreatmentPlan.Status.STARTED.jsonValue)
                == true
            ) {
                // lai is passed as the format argument. The started case frames it as the current
                // dose, and any other case frames it as the last dose.
                context.getString(R.string.mids_current_dose_name_brackets, midsStatus.lai)
            } else {
                context.getString(R.string.mids_last_dose_value, midsStatus.lai)
            }

        // GONE hides both checkup views and also takes away their space in the layout. This is why
        // they are hidden whenever the treatment is not in the started state.
        val visibility =
            if (statusString?.contains(GKTreatmentPlan.Status.STARTED.jsonValue) == true) View.VISIBLE else View.GONE
        nextCheckupText.visibility = visibility
        nextCheckupTimeText.visibility = visibility
    }
}
