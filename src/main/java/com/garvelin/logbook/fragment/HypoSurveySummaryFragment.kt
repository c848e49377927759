/*
 * Shows the closing step of the hypo survey: three summary segments for symptoms, causes and
 * treatment, a row of progress dots and a save button. onCreateView binds the host
 * HypoSurveyActivity and the views, then fillSegments copies each summary the activity builds into
 * its segment. Each time the page becomes visible again, setUserVisibleHint refills the segments
 * so changes made on other steps appear. That refill happens only once onCreateView has set
 * symptoms.
 */
package com.garvelin.logbook.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.preferences.AppPreferences
import com.garvelin.library.ui.ProgressDotControl
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.ui.HypoSummarySegmentView

class HypoSurveySummaryFragment : HypoSurveyAbstractFragment() {

    /**
     * Nullable, unlike the other segments, so setUserVisibleHint can test it; non-null means
     * onCreateView has bound all three segments.
     */
    private var symptoms: HypoSummarySegmentView? = null
    private lateinit var causes: HypoSummarySegmentView
    private lateinit var treatments: HypoSummarySegmentView

    private lateinit var actionButton: Button
    private lateinit var progressDots: ProgressDotControl

    /**
     * Asks the activity for fresh summaries on every call, so it needs hypoSurveyActivity and all
     * three views already set by onCreateView.
     */
    private fun fillSegments() {
        symptoms!!.fillViews(hypoSurveyActivity!!.getSymptomsSummary())
        causes.fillViews(hypoSurveyActivity!!.getCausesSummary())
        treatments.fillViews(hypoSurveyActivity!!.getTreatmentsSummary())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        hypoSurveyActivity = activity as HypoSurveyActivity?

        val view = inflater.inflate(R.layout.hypo_survey_summary_fragment, null)

        fillHeader(view, false)

        actionButton = view.findViewById(R.id.action_button)
        // Turns the tooltip preference off before the activity saves the survey.
        actionButton .setOnClickListener {
            AppPreferences.setHypoShowTooltip(MainActivity.instance, false)
            hypoSurveyActivity!!.saveSurvey()
        }

        progressDots = view.findViewById(R.id.progress_dots)
        progressDots.initialize(hypoSurveyActivity!!.progressPositions, true)
        progressDots.setPosition(hypoSurveyActivity!!.lastDotPosition)

        // The dots are hidden whenever the activity reports isSummaryOnly.
        progressDots.visibility = if (hypoSurveyActivity!!.isSummaryOnly) View.GONE else View.VISIBLE

        // All three segments share this one listener and differ only in the text and tag set
        // below.
        val segmentListener = hypoSurveyActivity!!.getSegmentListener()

        symptoms = view.findViewById(R.id.ssvSymptoms)
        symptoms?.setText(hypoSurveyActivity!!.resources.getString(R.string.symptoms))
        symptoms?.tag = "symptoms"
        symptoms?.setListener(segmentListener)

        causes = view.findViewById(R.id.ssvCauses)
        causes.setText(hypoSurveyActivity!!.resources.getString(R.string.causes))
        causes.tag = "causes"
        causes.setListener(segmentListener)

        treatments = view.findViewById(R.id.ssvTreatment)
        treatments.setText(hypoSurveyActivity!!.resources.getString(R.string.treatment))
        treatments.tag = "treatment"
        treatments.setListener(segmentListener)

        fillSegments()

        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before onCreateView, while the views are still unbound; the null
        // check skips the fill then.
        if (isVisibleToUser && symptoms != null) fillSegments()
    }
}
