/*
 * Fills a list of low-glucose rows from reading/timestamp pairs. Each row shows the reading in the
 * low color, the label for the user's unit, and the time of day. getView either reuses a recycled
 * row or inflates a new one, then resets every view it touches, so a recycled row keeps nothing
 * from an earlier position.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.ReadingTimestampPair
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil
import java.text.DateFormat
import java.util.Date

class HypoSurveyStartAdapter(
    context: Context,
    textViewResourceId: Int,
    private val items: ArrayList<ReadingTimestampPair>
) : ArrayAdapter<ReadingTimestampPair>(context, textViewResourceId, items) {

    /**
     * Read once at construction, so a unit preference changed later is not picked up by this
     * adapter.
     */
    private val units: BloodGlucoseUnits = AppPreferences.getUnitPreferences(context)

    private val readingDateFormatGMT = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Formats in GMT, so the time shown is the GMT wall-clock time of the timestamp, not the
     * device's local time.
     */
    init {
        readingDateFormatGMT.timeZone = DateUtil.TIME_ZONE_GMT
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.hypo_survey_start_list_item, null)

        // relevant views
        val imgHypoReadings = view.findViewById<ImageView>(R.id.imgHypoHeader)
        val lblNoOfReadings = view.findViewById<GarvelinTextView>(R.id.lblNoOfReadings)
        val lblBg = view.findViewById<GarvelinTextView>(R.id.lblBg)
        val lblMgDl = view.findViewById<GarvelinTextView>(R.id.lblMgDl)
        val lblMmoll = view.findViewById<GarvelinTextView>(R.id.lblMmoll)
        val lblDateTime = view.findViewById<GarvelinTextView>(R.id.lblDateTime)

        // Turn off the ability to focus on and click the items
        view.isFocusable = false
        view.isClickable = false

        val color = ContextCompat.getColor(view.context, R.color.bgLow)

        val item = items[position]

        imgHypoReadings.setImageResource(R.drawable.hypo_reading)
        lblNoOfReadings.visibility = View.GONE
        lblBg.setTextColor(color)
        // The reading is truncated to an Int before formatting, so any fractional part is dropped.
        lblBg.text = ReadingDisplayUtil.displayString(view.context, item.bg.toInt(), units, true)

        // Exactly one unit label is shown. Both branches set both labels because the row may be a
        // recycled one.
        if (units === BloodGlucoseUnits.MGDL) {
            lblMgDl.visibility = View.VISIBLE
            lblMgDl.setTextColor(color)
            lblMmoll.visibility = View.GONE
        } else {
            lblMgDl.visibility = View.GONE
            lblMmoll.visibility = View.VISIBLE
            lblMmoll.setTextColor(color)
        }

        // Date treats the timestamp as milliseconds since the epoch.
        lblDateTime.text =
            readingDateFormatGMT.format(Date(item.timestampGMT.toLong()))

        return view
    }
}
