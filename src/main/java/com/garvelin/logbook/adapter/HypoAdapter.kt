/*
 * Fills a list of hypo events from a database cursor. The cursor supplies only each row's "_id"
 * and "timestamp". bindView loads the full GKHypoEvent through the activity's hypoDao, then writes
 * the time, glucose value, reading count and report icons into child views that newView cached in
 * a HypoViewHolder. changeCursor has to run before rows are bound, because it resolves the two
 * column indexes and refreshes the unit preference. A day header appears when a row's GMT day
 * differs from the row above it, found by stepping the cursor back one row. Tapping a row opens
 * the survey activity for that event.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.survey.HypoSurveyMapper
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging
import java.sql.SQLException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import timber.log.Timber

/**
 * Starts with a null cursor and autoRequery off, so no rows show until changeCursor supplies one.
 */
class HypoAdapter(private val activity: LogbookBaseActivity) : CursorAdapter(activity, null, false) {

    /**
     * Captures the event and holder of one bound row, so a tap opens the survey for exactly that
     * event.
     */
    inner class HypoEventOnClickListener(
            private val mHypo: GKHypoEvent,
            private val mHolder: HypoViewHolder) : View.OnClickListener {

        override fun onClick(view: View) {
            val intent = Intent(activity, HypoSurveyActivity::class.java)
            intent.putExtra("hypoSurveyHypoEvent", mHypo)
            // True exactly when the "no report yet" label is GONE, which bindHypoReadingView does
            // when any of the three masks is null or nonzero. A null label yields false.
            intent.putExtra("hypoSurveySummaryOnly", mHolder.noReportsYet?.visibility == View.GONE)
            activity.startActivityForResult(intent, IntentConstants.REQUEST_HYPO_SURVEY)
            activity.disableViewTemporarily(view)
        }
    }

    /**
     * Short time-only format; init switches its zone to GMT so displayed times match the GMT
     * timestamps.
     */
    private val readingDateFormatGMT = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val colorYellow         = ContextCompat.getColor(activity, R.color.bgHigh)
    private val colorWhite          = ContextCompat.getColor(activity, R.color.surfaceBackgroundPrimary)
    private val layoutInflater      = LayoutInflater.from(activity)
    /**
     * One calendar reused for every header, set to GMT in init so weekdays are judged in GMT.
     */
    private val calendarGMT         = GregorianCalendar()
    /**
     * Both indexes stay 0 until changeCursor resolves them from a non-null cursor.
     */
    private var eventGuidIndex      = 0
    private var eventTimestampIndex = 0
    /**
     * Reread on each non-null changeCursor. newView chooses the mg/dL or mmol label from it, so a
     * view keeps the label chosen when it was inflated.
     */
    private var bloodGlucoseUnits = AppPreferences.getUnitPreferences(activity)

    private val logger: Logging = Logging.getLoggerForThisClass()
    
    init {
        calendarGMT.timeZone = DateUtil.TIME_ZONE_GMT
        readingDateFormatGMT.timeZone = DateUtil.TIME_ZONE_GMT
    }

    /**
     * One layout type for every row, matching getItemViewType.
     */
    override fun getViewTypeCount(): Int {
        return VIEW_TYPE_COUNT
    }

    private fun bindHypoReadingView(view: View, hypo: GKHypoEvent) {

        // Only the number of readings is used from this list.
        val readings = hypo.readings as List<*>
        val valueBG = hypo.bgValue

        val holder = view.getTag(R.id.tag_holder) as HypoViewHolder

        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener(HypoEventOnClickListener(hypo, holder))

        // One reading hides the count badge with INVISIBLE, which keeps its space; three readings
        // show "3".
        val isSingleReading = (readings.size == 1)
        if (isSingleReading) {
            holder.lblNoOfReadings?.visibility = View.INVISIBLE
        } else {
            holder.lblNoOfReadings?.visibility = View.VISIBLE
            holder.lblNoOfReadings?.text = "${readings.size}"
        }

        holder.timeText?.text = readingDateFormatGMT.format(hypo.timestampGMT)
        // Requires a non-null bgValue, since !! throws otherwise.
        holder.bgText?.text = ReadingDisplayUtil.displayString(activity, valueBG!!, bloodGlucoseUnits, true)
        // The units label is removed when the formatted value equals the localized bg_low string,
        // compared ignoring case. Any other text shows the units label.
        if (holder.bgText?.text.toString().equals(activity.resources.getString(R.string.bg_low), ignoreCase = true)) {
            holder.unitsText?.visibility = View.GONE
        } else {
            holder.unitsText?.visibility = View.VISIBLE
        }

        // Keeps child 0 and strips icons added by an earlier bind of this recycled view. Without
        // this step, icons would pile up with each rebind. readingIcons must be non-null.
        while(holder.readingIcons?.childCount!! > 1) {
            holder.readingIcons?.removeViewAt(1)
        }

        // No report yet: symptoms, causes and treatments are all zero
        if ((hypo.symptoms != null && hypo.symptoms == 0L) &&
                (hypo.causes != null && hypo.causes == 0L) &&
                (hypo.treatments != null && hypo.treatments == 0L)) {
            holder.noReportsYet?.visibility = View.VISIBLE

            if (isSingleReading) {
                holder.imgHypoReadings?.tag = "HYPO_READING"
                holder.imgHypoReadings?.setImageResource(R.drawable.hypo_reading)
            } else {
                holder.imgHypoReadings?.tag = "HYPO_MULTIREADING"
                holder.imgHypoReadings?.setImageResource(R.drawable.hypo_multireading)
            }
        } else {
            // Any null or nonzero mask counts as reported: the report icon replaces the reading
            // icon and the count badge is hidden.
            holder.noReportsYet?.visibility = View.GONE
            holder.imgHypoReadings?.tag = "HYPO_REPORT"
            holder.imgHypoReadings?.setImageResource(R.drawable.hypo_report)
            holder.lblNoOfReadings?.visibility = View.INVISIBLE

            // Small screens get a single check icon. Otherwise each nonzero mask adds one icon for
            // its lowest set bit, so at most three icons follow child 0.
            if (MainActivity.isSmallScreen) {
                val imageView = createImageView()
                imageView.setImageResource(R.drawable.hypo_check_small)
                holder.readingIcons?.addView(imageView)
            } else {
                if (hypo.symptoms != null && hypo.symptoms != 0L) {
                    val imageView = createImageView()
                    imageView.setImageResource(getFirstSelectedSymptom(hypo.symptoms!!))
                    holder.readingIcons?.addView(imageView)
                }

                if (hypo.causes != null && hypo.causes != 0L) {
                    val imageView = createImageView()
                    imageView.setImageResource(getFirstSelectedCause(hypo.causes!!))
                    holder.readingIcons?.addView(imageView)
                }

                if (hypo.treatments != null && hypo.treatments != 0L) {
                    val imageView = createImageView()
                    imageView.setImageResource(getFirstSelectedTreatment(hypo.treatments!!))
                    holder.readingIcons?.addView(imageView)
                }
            }
        }
    }

    private fun createImageView(): ImageView {
        val imageView = ImageView(activity)
        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                           LinearLayout.LayoutParams.WRAP_CONTENT)
        return imageView
    }

    /**
     * Tests bits from 0 up to getNumberOfCauses() inclusive and maps the first set bit to its
     * small drawable. For a cause of 0b1100, values 1 and 2 miss, and 4 matches and is mapped. It
     * returns 0 when no bit in that range is set.
     */
    private fun getFirstSelectedCause(cause: Long): Int {
        for (numberOfCauses in 0..HypoSurveyMapper.getNumberOfCauses()) {
            val causeValue = (1 shl numberOfCauses).toLong()
            if (cause and causeValue != 0L) {
                return HypoSurveyMapper.mapCauseValueToSmallResource(causeValue)
            }
        }

        return 0 // Error: selected bit not found.
    }

    /**
     * Same lowest-set-bit scan as getFirstSelectedCause, over bits 0 through getNumberOfSymptoms()
     * inclusive.
     */
    private fun getFirstSelectedSymptom(symptom: Long): Int {
        for (numberOfSymptoms in 0..HypoSurveyMapper.getNumberOfSymptoms()) {
            val symptomValue = (1 shl numberOfSymptoms).toLong()
            if (symptom and symptomValue != 0L) {
                return HypoSurveyMapper.mapSymptomValueToSmallResource(symptomValue)
            }
        }

        return 0 // Error: selected bit not found.
    }

    private fun getFirstSelectedTreatment(treatment: Long): Int {
        // This range is exclusive and covers treatments plus assistances, so both share one mask.
        // With 3 treatments and 2 assistances, bits 0 to 4 are tested.
        for (numberOfTreatments in 0 until HypoSurveyMapper.getNumberOfTreatments() + HypoSurveyMapper.getNumberOfAssistances()) {
            val treatmentValue = (1 shl numberOfTreatments).toLong()
            if (treatment and treatmentValue != 0L) {
                return HypoSurveyMapper.mapTreatmentValueToSmallResource(treatmentValue)
            }
        }

        return 0 // Error: selected bit not found.
    }

    /**
     * Looks the header view up again, then hides it for a row that falls on the same day as the
     * row above.
     */
    private fun hideSectionHeader(view: View) {
        val holder = view.getTag(R.id.tag_holder) as HypoViewHolder
        holder.sectionHeader = view.findViewById(R.id.hypo_section) as GarvelinTextView?
        holder.sectionHeader?.visibility = View.GONE
    }

    /**
     * Saturday and Sunday in the GMT calendar get the bgHigh color; weekdays get
     * surfaceBackgroundPrimary.
     */
    private fun showSectionHeader(view: View, date: Date) {
        val holder = view.getTag(R.id.tag_holder) as HypoViewHolder
        calendarGMT.time = date
        val weekdayIndex = calendarGMT.get(Calendar.DAY_OF_WEEK)
        if (weekdayIndex == Calendar.SUNDAY || weekdayIndex == Calendar.SATURDAY) {
            holder.sectionHeader?.setTextColor(colorYellow)
        } else {
            holder.sectionHeader?.setTextColor(colorWhite)
        }
        holder.sectionHeader?.visibility = View.VISIBLE
        holder.sectionHeader?.text = LocalizedDateUtil.formatDayOfWeekWithYear(date)
    }

    /**
     * Expects CursorAdapter to have positioned the cursor on this row. The day check moves back
     * one row and then forward again, so the position is restored before return.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        Timber.d("bindView($view: View, $context: Context, $cursor: Cursor)")
        val holder = view.getTag(R.id.tag_holder) as HypoViewHolder
        view.isClickable = true
        view.isFocusable = true
        view.setBackgroundResource(R.drawable.list_light)
        // Only the guid comes from the cursor; each bind runs a DAO query for the full event.
        val eventGuid = cursor.getString(eventGuidIndex)
        Timber.d("bindView(${null}: Hypo)")
        // A query failure is logged and yields null, so readingView visibility and the tag_reading
        // tag are left as they were.
        val hypoEvent = try {
            activity.getDatabaseHelper().hypoDao.queryForId(eventGuid)
        } catch (e: SQLException) {
            logger.e(Logging.Tags.NONE, "Error getting GKHypoReading from guid $eventGuid", e)
            Timber.d("bindView($e: SQLException)")
            null
        }
        Timber.d("bindView($hypoEvent: Hypo)")
        var date: Date? = null
        if (hypoEvent != null) {
            date = hypoEvent.timestampGMT
            this.bindHypoReadingView(view, hypoEvent)
            holder.readingView?.visibility = View.VISIBLE
            // Stores the bound event on the row view under tag_reading.
            view.setTag(R.id.tag_reading, hypoEvent)
        }
        // With no previous row, a header is shown whenever the event loaded. Otherwise the
        // previous row's timestamp column, read as epoch milliseconds, is compared with this
        // event's date.
        if (cursor.moveToPrevious()) {
            try {
                val prevReadingDate = Date(cursor.getLong(eventTimestampIndex))
                val daysSinceLastReading = date?.let { DateUtil.compareDaysGMT(prevReadingDate, it) }
                // A day difference of 0 hides the header; any other value shows it.
                if (daysSinceLastReading != null && daysSinceLastReading == 0) {
                    hideSectionHeader(view)
                } else {
                    showSectionHeader(view, date!!)
                }
            } catch (e: Exception) {
                logger.e(Logging.Tags.NONE, "Error parsing reading date", e)
            }
            cursor.moveToNext()
        } else {
            if (date != null) {
                showSectionHeader(view, date)
            }
        }
    }

    /**
     * Resolves the column indexes once per cursor, so bindView needs no name lookups.
     * getColumnIndexOrThrow throws if "_id" or "timestamp" is missing. A null cursor leaves the
     * old indexes and units in place.
     */
    override fun changeCursor(cursor: Cursor?) {
        super.changeCursor(cursor)
        if (cursor != null) {
            eventGuidIndex = cursor.getColumnIndexOrThrow("_id")
            eventTimestampIndex = cursor.getColumnIndexOrThrow("timestamp")
            bloodGlucoseUnits = AppPreferences.getUnitPreferences(activity)
        }
    }

    /**
     * Picks the small or normal layout from the screen flag and caches the child views in a holder
     * tagged on the root. bindView and its helpers read them back from that tag.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        Timber.d("newView(context: Context, cursor: Cursor, parent: ViewGroup)")
        val holder = HypoViewHolder()
        val view: View
        if (MainActivity.isSmallScreen) {
            view = layoutInflater.inflate(R.layout.hypo_item_small, parent, false)
        } else {
            view = layoutInflater.inflate(R.layout.hypo_item, parent, false)
        }
        holder.imgHypoReadings = view.findViewById(R.id.imgHypoReading) as ImageView?
        holder.lblNoOfReadings = view.findViewById(R.id.lblNoOfReadings) as GarvelinTextView?
        holder.bgText = view.findViewById(R.id.hypo_reading_list_bg) as GarvelinTextView?
        holder.timeText = view.findViewById(R.id.hypo_reading_list_time) as GarvelinTextView?
        holder.noReportsYet = view.findViewById(R.id.hypo_no_report_yet) as GarvelinTextView?
        holder.readingIcons = view.findViewById(R.id.hypo_reading_icons) as LinearLayout?
        holder.readingView = view.findViewById(R.id.hypo_reading_item)
        holder.sectionHeader = view.findViewById(R.id.hypo_section) as GarvelinTextView?
        view.setTag(R.id.tag_holder, holder)

        // Any unit other than MGDL selects the mmol label.
        if (bloodGlucoseUnits === BloodGlucoseUnits.MGDL) {
            holder.unitsText = view.findViewById(R.id.hypo_reading_list_mgdl) as GarvelinTextView?
        } else {
            holder.unitsText = view.findViewById(R.id.hypo_reading_list_mmol) as GarvelinTextView?
        }
        return view
    }

    /**
     * Always the single type counted by VIEW_TYPE_COUNT.
     */
    override fun getItemViewType(position: Int): Int {
        return ITEM_TYPE_READING
    }

    companion object {
        private const val ITEM_TYPE_READING = 0
        private const val VIEW_TYPE_COUNT = 1
    }

}
