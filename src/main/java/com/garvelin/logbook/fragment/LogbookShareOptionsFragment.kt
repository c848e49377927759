/*
 * Lets the user choose what a shared report contains (sections, a two-week or one-month period, an
 * optional comment, colour) and hands those choices back to the hosting activity. onCreate reads
 * the launch arguments, and onCreateView resets every option to its default and then wires the
 * switches, the period spinner, the insights row and the create button. Switch and spinner
 * listeners write into the fragment's fields, which are read only when the create button is
 * clicked. The click runs validateAbleToSend, packs the fields into an Intent and finishes the
 * activity with RESULT_OK.
 */
package com.garvelin.logbook.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat

import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.util.UserDateUtil
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.logbook.R
import com.garvelin.ui.views.EditTextWithTitleArea
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil

import java.sql.SQLException
import java.util.Date

import app.preferences.AppPreferences

class LogbookShareOptionsFragment : GarvelinBaseFragment() {

    /**
     * Result of validateAbleToSend. TWO_WEEK and ONE_MONTH mean no data was found in the chosen
     * period. Only NO_WIFI stops the create click; every other value is passed to the caller in
     * the "shareError" extra.
     */
    enum class ShareError {
        TWO_WEEK,
        ONE_MONTH,
        FAX_LIMIT,
        NONE,
        NO_WIFI,
    }

    private var mainView: View? = null

    /**
     * Looked up lazily and cached by regulateInsightVisibility; stays null if the layout has no
     * such row.
     */
    private var relInsight: RelativeLayout? = null

    /**
     * Taken from the "deliveryString" argument; validateAbleToSend compares it to "Fax" to apply
     * the fax limit.
     */
    private var title: String? = null
    private var createButtonText: String? = null
    private var comment: String? = null

    /**
     * These flags mirror the section switches and are sent under extras with the same names;
     * listeners keep them current.
     */
    private var summary: Boolean = false
    private var logbook: Boolean = false
    private var overview: Boolean = false
    private var dailyOverview: Boolean = false
    private var overlay: Boolean = false
    private var insights: Boolean = false
    private var calendar: Boolean = false
    private var devices: Boolean = false
    private var color: Boolean = false
    /**
     * Set to ONE_MONTH in onCreateView and changed by the spinner; it picks both the date window
     * for the data checks and the "timeFrame" extra.
     */
    private var selectedSharePeriod: SharePeriod? = null
    /**
     * When true, hasDataSinceTimeFrame also looks at bolus, extended bolus, pump, EGV and daily
     * insulin tables; when false, finding no reading still lets sharing go ahead.
     */
    private var validatePumpAndCgmDataPresence = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            title = arguments.getString("deliveryString")
            createButtonText = arguments.getString("buttonText")
            // An absent key gives true, but with no arguments bundle at all the field keeps its
            // false initializer.
            validatePumpAndCgmDataPresence =
                arguments.getBoolean("validatePumpAndCgmDataPresence", true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated without a parent; the fragment framework attaches the returned view.
        mainView =
            inflater.inflate(
                R.layout.fragment_new_share_options,
                null
            )

        // Default init
        summary = true
        // Defaults are reassigned on every view creation, so a recreated view starts from these
        // values, not the previous choices.
        logbook = true
        overview = false
        dailyOverview = false
        overlay = false
        calendar = false
        insights = false
        devices = false
        comment = ""
        color = true
        selectedSharePeriod = SharePeriod.ONE_MONTH

        // The switches and spinner must be wired before the button, whose click handler reads the
        // fields they keep.
        setUpToggleButtons(mainView!!)
        setUpOptionsSpinner(mainView!!)
        // Runs once, with the period as it is now (ONE_MONTH by default), and checks pump data
        // because true is passed; later spinner changes do not update it.
        regulateInsightVisibility(
            mainView!!,
            hasPumpOrCgmsSinceTimeFrame(true)
        )
        setUpCreateButton(mainView!!)

        return mainView
    }

    private fun setUpToggleButtons(mainView: View) {
        // Add toggles
        val commentsBoxToggleSwitch: SwitchCompat = mainView.findViewById(R.id.summary_toggle)
        // The listener is attached before isChecked is set, so if the layout starts in a different
        // state, the assignment runs it and the comment box visibility follows summary.
        commentsBoxToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            summary = isChecked
            showCommentsBox(mainView, isChecked)
        }
        // Assigning the current field value pushes the default into the switch; the same pattern
        // repeats for each switch below.
        commentsBoxToggleSwitch.isChecked = summary

        val logbookToggleSwitch: SwitchCompat = mainView.findViewById(R.id.logbook_toggle)
        logbookToggleSwitch.setOnCheckedChangeListener { _, isChecked -> logbook = isChecked }
        logbookToggleSwitch.isChecked = logbook

        val overviewToggleSwitch: SwitchCompat = mainView.findViewById(R.id.swOverview)
        overviewToggleSwitch.setOnCheckedChangeListener { _, isChecked -> overview = isChecked }
        overviewToggleSwitch.isChecked = overview

        val dailyOverviewSwitch: SwitchCompat = mainView.findViewById(R.id.swtDailyOverview)
        dailyOverviewSwitch.setOnCheckedChangeListener { _, isChecked -> dailyOverview = isChecked }
        dailyOverviewSwitch.isChecked = dailyOverview

        val overlayToggleSwitch: SwitchCompat = mainView.findViewById(R.id.swtOverlay)
        overlayToggleSwitch.setOnCheckedChangeListener { _, isChecked -> overlay = isChecked }
        overlayToggleSwitch.isChecked = overlay

        val calendarToggleSwitch: SwitchCompat = mainView.findViewById(R.id.swtCalendar)
        calendarToggleSwitch.setOnCheckedChangeListener { _, isChecked -> calendar = isChecked }
        calendarToggleSwitch.isChecked = calendar

        val insightsToggleSwitch: SwitchCompat = mainView.findViewById(R.id.swtInsights)
        insightsToggleSwitch.setOnCheckedChangeListener { _, isChecked -> insights = isChecked }
        insightsToggleSwitch.isChecked = insights

        val devicesToggleSwitch: SwitchCompat = mainView.findViewById(R.id.swtDevices)
        devicesToggleSwitch.setOnCheckedChangeListener { _, isChecked -> devices = isChecked }
        devicesToggleSwitch.isChecked = devices

        // Set up the comments box
        val commentsEditText: EditTextWithTitleArea =
            mainView.findViewById(R.id.comment_edit_text)
        // Caps typed comments at COMMENT_LENGTH (140) characters.
        commentsEditText.setFilters(arrayOf(InputFilter.LengthFilter(COMMENT_LENGTH)))

        // Colour option
        val rdbColor: RadioButton = mainView.findViewById(R.id.rdbColor)
        // Only a listener is attached; the radio is not set from color, so color stays true until
        // the radio's checked state changes.
        rdbColor.setOnCheckedChangeListener { _, isChecked -> color = isChecked }
    }

    private fun setUpOptionsSpinner(mainView: View) {
        val spinner: AppCompatSpinner = mainView.findViewById(R.id.share_spinner)
        val adapter =
            ArrayAdapter.createFromResource(
                mainView.context,
                R.array.share_options,
                android.R.layout.simple_spinner_item,
            )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Position 0 maps to TWO_WEEK and any other position to ONE_MONTH, so this
                    // depends on the order of entries in R.array.share_options.
                    selectedSharePeriod =
                        if (position == 0) SharePeriod.TWO_WEEK else SharePeriod.ONE_MONTH
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    private fun regulateInsightVisibility(
        mainView: View,
        hasPumpOrCgmSinceTimeFrame: Boolean,
    ) {
        // The view is looked up only on the first call; later calls reuse the cached reference.
        if (relInsight == null) {
            relInsight = mainView.findViewById<View>(
                R.id.relInsight
            ) as RelativeLayout?
        }
        if (relInsight != null) {
            relInsight!!.visibility = if (hasPumpOrCgmSinceTimeFrame) View.VISIBLE else View.GONE
        }
    }

    private fun setUpCreateButton(mainView: View) {
        val createButton: Button = mainView.findViewById(R.id.create_button)
        // A null argument leaves the button text from the layout.
        if (createButtonText != null) {
            createButton.text = createButtonText
        }

        createButton.setOnClickListener {
            // Validation runs at click time, so it uses the period selected at that moment.
            val shareError = validateAbleToSend()
            // A missing network is the only case handled here. FAX_LIMIT and the no-data errors
            // still finish with RESULT_OK and leave handling to the caller.
            if (shareError == ShareError.NO_WIFI) {
                Toast.makeText(
                    activity,
                    R.string.no_network_connection,
                    Toast.LENGTH_SHORT,
                )
                    .show()
                return@setOnClickListener
            }

            val commentsEditText: EditTextWithTitleArea =
                mainView.findViewById(R.id.comment_edit_text)
            // The text is read only on click; listeners do not track it while typing.
            comment = commentsEditText.text.toString()
            // The comment is kept only if the summary section is on and the text is not empty. For
            // example, summary off with "hello" typed, or summary on with nothing typed, both send
            // null.
            if (summary) {
                if (comment!!.isEmpty()) {
                    comment = null
                }
            } else {
                comment = null
            }

            // Converts the fragment's own period enum into the DateUtil.TimeFrame that the caller
            // receives.
            val timeFrame =
                if (selectedSharePeriod == SharePeriod.TWO_WEEK) {
                    DateUtil.TimeFrame.TWO_WEEKS
                } else {
                    DateUtil.TimeFrame.ONE_MONTH
                }

            val intent = Intent()
            intent.putExtra("summary", summary)
            intent.putExtra("logbook", logbook)
            intent.putExtra("overview", overview)
            intent.putExtra("comment", comment)
            intent.putExtra("devices", devices)
            intent.putExtra("dailyOverview", dailyOverview)
            intent.putExtra("overlay", overlay)
            intent.putExtra("insights", insights)
            intent.putExtra("calendar", calendar)
            intent.putExtra("color", color)
            // timeFrame and shareError are enums, so they are stored through the Serializable
            // overload of putExtra.
            intent.putExtra("timeFrame", timeFrame)
            intent.putExtra("shareError", shareError)
            // Passing false makes this the CGM check, unlike the pump check used for insight
            // visibility.
            intent.putExtra("has_cgm_data", hasPumpOrCgmsSinceTimeFrame(false))
            // The activity must still be attached; a detached fragment would throw here.
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()
        }
    }

    /**
     * Checks run in order: data in period, then network, then fax limit. With no data and no
     * network, the period error is returned, not NO_WIFI.
     */
    private fun validateAbleToSend(): ShareError {
        if (!hasDataSinceTimeFrame()) {
            return if (selectedSharePeriod == SharePeriod.TWO_WEEK) ShareError.TWO_WEEK else ShareError.ONE_MONTH
        }

        val context: Context = requireContext()
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return ShareError.NO_WIFI
        }

        // Fax delivery is subject to a sending limit
        val title = title
        // Exact, case-sensitive match on the delivery title; any other title skips the fax limit.
        if (title == "Fax" &&
            AppPreferences.hasOverThreeEFaxes(
                activity,
            )
        ) {
            return ShareError.FAX_LIMIT
        }

        return ShareError.NONE
    }

    /**
     * Returns true if the pump table (pump = true) or CGM table (pump = false) has data between
     * the period start and the user's most recent sync date; a SQLException is printed and yields
     * false.
     */
    private fun hasPumpOrCgmsSinceTimeFrame(pump: Boolean): Boolean {
        val mostRecentReading =
            UserDateUtil.getMostRecentSyncDate(activity!!, AppPreferences.getGKUser(context))
        // The window is counted back from the latest sync date, not from the current time.
        val startDate: Date =
            if (selectedSharePeriod == SharePeriod.TWO_WEEK) {
                DateUtil.getDateTwoWeeksAgoForDate(
                    mostRecentReading,
                )
            } else {
                DateUtil.getDateOneMonthAgoForDate(
                    mostRecentReading,
                )
            }

        // Local copy of the base fragment's helper, reused for both branches.
        val databaseHelper = databaseHelper
        var hasData = false
        try {
            hasData =
                if (pump) {
                    databaseHelper.hasPumpDataInTimespan(
                        startDate,
                        mostRecentReading,
                    )
                } else {
                    databaseHelper.hasCgmDataInTimespan(
                        startDate,
                        mostRecentReading,
                    )
                }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return hasData
    }

    /**
     * Finds the newest non-deleted row in the period window, trying one table after another, and
     * returns true at the first hit. When nothing is found it returns false if pump/CGM validation
     * is on, otherwise true. A database error returns false, so validateAbleToSend reports it as
     * missing data for the period.
     */
    private fun hasDataSinceTimeFrame(): Boolean {
        val mostRecentReading =
            UserDateUtil.getMostRecentSyncDate(activity!!, AppPreferences.getGKUser(context))
        val startDate: Date =
            if (selectedSharePeriod == SharePeriod.TWO_WEEK) {
                DateUtil.getDateTwoWeeksAgoForDate(
                    mostRecentReading,
                )
            } else {
                DateUtil.getDateOneMonthAgoForDate(
                    mostRecentReading,
                )
            }
        val databaseHelper = databaseHelper
        try {
            // Sorting descending on timestamp and taking the first row gives the newest reading
            // inside the window.
            val latestReading: GKReading? =
                databaseHelper.readingDao.queryBuilder()
                    .orderBy("timestamp", false).where()
                    .eq("softDeleted", false)
                    .and()
                    .between("timestamp", startDate, mostRecentReading).queryForFirst()
            if (latestReading != null) {
                // between is inclusive, so this extra check drops a row whose time equals
                // startDate exactly; a reading stamped exactly at the start does not count.
                if (latestReading.timestamp.after(startDate)) {
                    return true
                }
            }

            // Each query below follows the same newest-in-window pattern on a different table.
            if (validatePumpAndCgmDataPresence) {
                val latestBolus: GKBolus? =
                    databaseHelper.bolusDao.queryBuilder().orderBy(
                        "pumpTimestamp",
                        false,
                    ).where().eq(
                        "softDeleted",
                        false,
                    ).and().between(
                        "pumpTimestamp",
                        startDate,
                        mostRecentReading,
                    ).queryForFirst()
                if (latestBolus != null) {
                    if (latestBolus.timestamp.after(startDate)) {
                        return true
                    }
                }

                val latestExtendedBolus: GKExtendedBolus? =
                    databaseHelper.extendedBolusDao.queryBuilder().orderBy(
                        "pumpTimestamp",
                        false,
                    ).where().eq(
                        "softDeleted",
                        false,
                    ).and().between(
                        "pumpTimestamp",
                        startDate,
                        mostRecentReading,
                    ).queryForFirst()
                if (latestExtendedBolus != null) {
                    if (latestExtendedBolus.timestamp.after(startDate)) {
                        return true
                    }
                }

                val latestPumpReading: GKPumpReading? =
                    databaseHelper.pumpReadingDao.queryBuilder().orderBy(
                        "pumpTimestamp",
                        false,
                    ).where().eq(
                        "softDeleted",
                        false,
                    ).and().between(
                        "pumpTimestamp",
                        startDate,
                        mostRecentReading,
                    ).queryForFirst()
                if (latestPumpReading != null) {
                    if (latestPumpReading.timestamp.after(startDate)) {
                        return true
                    }
                }

                // EGV rows are filtered and ordered by displayTime rather than a pump time column.
                val latestEgv: GKEgv? =
                    databaseHelper.egvDao.queryBuilder()
                        .orderBy("displayTime", false).where()
                        .eq("softDeleted", false)
                        .and()
                        .between("displayTime", startDate, mostRecentReading).queryForFirst()
                if (latestEgv != null) {
                    if (latestEgv.timestamp.after(startDate)) {
                        return true
                    }
                }

                val latestDailySummary: GKDailyInsulinSummary? =
                    databaseHelper.dailyInsulinSummariesDao.queryBuilder().orderBy(
                        "pumpTimestamp",
                        false,
                    ).where().eq(
                        "softDeleted",
                        false,
                    ).and().between(
                        "pumpTimestamp",
                        startDate,
                        mostRecentReading,
                    ).queryForFirst()
                if (latestDailySummary != null) {
                    // Daily summaries are compared on pumpTimestamp, the same column used in their
                    // query.
                    if (latestDailySummary.pumpTimestamp.after(startDate)) {
                        return true
                    }
                }
                // Reached only when none of the six tables has a row strictly after startDate.
                return false
            }

            // Without pump/CGM validation, sharing is allowed
            return true
        } catch (sqlException: SQLException) {
            // The error is logged and shown to the user as a long toast before returning false.
            logger.e(Logging.Tags.NONE, "Error querying readings", sqlException)
            Toast.makeText(
                activity,
                R.string.database_error,
                Toast.LENGTH_LONG,
            ).show()
            return false
        }
    }

    /**
     * Shows or hides the comment box; called from the summary switch listener so the box follows
     * that switch.
     */
    private fun showCommentsBox(
        mainView: View,
        visible: Boolean,
    ) {
        val commentsBox: View = mainView.findViewById(R.id.comment_box)
        commentsBox.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The period chosen in the spinner; converted to DateUtil.TimeFrame when the result is built.
     */
    enum class SharePeriod {
        TWO_WEEK,
        ONE_MONTH,
    }

    companion object {
        /**
         * Maximum number of characters accepted in the comment box.
         */
        private const val COMMENT_LENGTH = 140
    }
}
