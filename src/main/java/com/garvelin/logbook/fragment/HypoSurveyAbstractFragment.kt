/*
 * Builds the shared top header for fragments hosted in HypoSurveyActivity, using the activity's
 * current hypo. fillHeader reads that hypo and fills, in order, the header icon and reading count,
 * the glucose value in the user's preferred units, the GMT date and time, and then the colors. The
 * highlightRed flag chooses between a colored, warm-background header and a plain header with grey
 * borders. A subclass must set hypoSurveyActivity before calling fillHeader. While it is null, the
 * call does nothing.
 */
package com.garvelin.logbook.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.util.DateUtil
import app.preferences.AppPreferences
import java.text.DateFormat

/**
 * Abstract base class for the fragments shown in HypoSurveyActivity.
 */
abstract class HypoSurveyAbstractFragment : GarvelinBaseFragment() {
    /**
     * Set by subclasses, such as HypoSurveyStartFragment in onCreateView. fillHeader reads it and
     * returns without touching the views while it is null.
     */
    @JvmField
    var hypoSurveyActivity: HypoSurveyActivity? = null

    /**
     * Fills in the header of the hypo survey.
     *
     * @param rootView Root view of the layout.
     * @param highlightRed Determines if the header is drawn with the highlight colors.
     */
    fun fillHeader(rootView: View, highlightRed: Boolean) {
        // The local copy lets the null check smart-cast, so the body uses a non-null activity.
        val survey = hypoSurveyActivity
        if (survey != null) {
            val header = HeaderViewHolder()

            // Colors
            val colorRed = survey.resources.getColor(R.color.surfaceBackgroundPrimary)
            val colorWarm = survey.resources.getColor(R.color.bgLow)
            val colorLowLight = survey.resources.getColor(R.color.onSurfaceSecondary)

            val hypo = survey.hypo
            val linHypoSurveyHeader = rootView.findViewById<LinearLayout>(R.id.linHypoSurveyHeader)

            linHypoSurveyHeader.setBackgroundResource(R.drawable.top_grey_border)

            // The activity's hypo must be non-null at this point, or the !! throws.
            val hasOnlyOneReading = hypo!!.readingsCount == 1

            val imgHypoHeader = rootView.findViewById<ImageView>(R.id.imgHypoHeader)
            header.lblNoOfReadings = rootView.findViewById(R.id.lblNoOfReadings)
            // The multi-reading icon and the count appear only when the hypo has more than one
            // reading and the header is not highlighted. For example, 3 readings with highlightRed
            // false shows "3", while a highlighted header always shows the single-reading icon.
            // INVISIBLE keeps the label's space in the layout.
            if (!hasOnlyOneReading && !highlightRed) {
                imgHypoHeader.setImageResource(R.drawable.hypo_multireading)
                header.lblNoOfReadings!!.visibility = View.VISIBLE
                header.lblNoOfReadings!!.text = hypo.readingsCount.toString()
            } else {
                imgHypoHeader.setImageResource(R.drawable.hypo_reading)
                header.lblNoOfReadings!!.visibility = View.INVISIBLE
            }

            // Units
            val units = AppPreferences.getUnitPreferences(hypoSurveyActivity)
            // Only the label matching the preferred units is looked up and made visible, so the
            // other label keeps whatever visibility the layout gives it.
            header.lblUnits = rootView.findViewById(
                    if (units === BloodGlucoseUnits.MGDL) R.id.lblMgDl else R.id.lblMmoll)
            header.lblUnits!!.visibility = View.VISIBLE

            // BG Value
            header.lblBg = rootView.findViewById(R.id.lblBg)
            // The BG value is converted with toInt before formatting in the preferred units.
            // units!! requires the preference lookup to return a value.
            header.lblBg!!.text = ReadingDisplayUtil.displayString(survey, hypo.getBGValue().toInt(), units!!, true)

            // Date & Time
            val dateFormat = DateFormat
                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Formatting in GMT shows timestampGMT as stored, independent of the device's time
            // zone.
            dateFormat.timeZone = DateUtil.TIME_ZONE_GMT
            header.lblDateTime = rootView.findViewById(R.id.lblDateTime)
            header.lblDateTime!!.text = dateFormat.format(hypo.timestampGMT)

            // Colors depending on the highlight
            if (highlightRed) {
                // In the highlighted header, both header containers take colorWarm and all three
                // text labels take colorRed.
                rootView.findViewById<View>(R.id.linHeader).setBackgroundColor(colorWarm)
                linHypoSurveyHeader.setBackgroundColor(colorWarm)
                header.lblBg!!.setTextColor(colorRed)
                header.lblUnits!!.setTextColor(colorRed)
                header.lblDateTime!!.setTextColor(colorRed)
            } else {
                rootView.findViewById<View>(R.id.linHeader).setBackgroundResource(R.drawable.bottom_grey_border)
                // The extra vertical padding is applied only to the plain header. The highlighted
                // path leaves linHeader's padding as the layout defines it.
                val padding = resources.getDimension(R.dimen.hypoSurveyStartHeaderPadding).toInt()
                rootView.findViewById<View>(R.id.linHeader).setPadding(0, padding, 0, padding)
                linHypoSurveyHeader.setBackgroundResource(android.R.color.transparent)
                header.lblBg!!.setTextColor(colorWarm)
                header.lblUnits!!.setTextColor(colorWarm)
                header.lblDateTime!!.setTextColor(colorLowLight)
            }
        }
    }

    /**
     * A new holder is created for each fillHeader call and is not kept, so it only groups the
     * looked-up labels during that call.
     */
    inner class HeaderViewHolder {
        var lblNoOfReadings: GarvelinTextView? = null
        var lblBg: GarvelinTextView? = null
        var lblUnits: GarvelinTextView? = null
        var lblDateTime: GarvelinTextView? = null
    }

}
