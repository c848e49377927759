/*
 * Lets the user edit four meal start times, held as seconds since midnight, and save them to the
 * app preferences. onCreate loads the preferences twice, once as the working set and once as the
 * baseline, then fills the time views from the working set and wires the save button. Saving
 * parses each view's text into seconds, writes the values into the working set and checks that
 * morning, afternoon, evening and night never go backwards. A failed check rolls the values back
 * and reloads the views, while a passing one persists them and copies them into the baseline.
 * Going back compares the views against the baseline and warns when anything differs.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.event.TimeView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.DateUtil
import app.preferences.AppPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class SetMealTimesActivity : LogbookBaseActivity() {
    private lateinit var morningTimeView: TimeView
    private lateinit var afternoonTimeView: TimeView
    private lateinit var eveningTimeView: TimeView
    private lateinit var nightTimeView: TimeView

    private lateinit var saveButton: Button

    /**
     * Working set that the save button writes parsed times into and that setSpinnerTimes reads to
     * fill the views.
     */
    private var preferences: GKPreferences? = null
    /**
     * Baseline for onBackPressed's unsaved-changes check, updated after each successful save so a
     * later back press sees no change.
     */
    private var originalPreferences: GKPreferences? = null

    private lateinit var overlapDialog: AlertDialog.Builder
    private lateinit var unsavedChangesDialog: AlertDialog.Builder

    private lateinit var simpleDateFormat: SimpleDateFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_meal_times_activity)
        readAndApplySkin()
        setUpToolbarTitle(R.string.meal_times, isRedesign = isRedesign)

        morningTimeView = findViewById(R.id.morningTimeView)
        afternoonTimeView = findViewById(R.id.afternoonTimeView)
        eveningTimeView = findViewById(R.id.eveningTimeView)
        nightTimeView = findViewById(R.id.nightTimeView)
        saveButton = findViewById(R.id.saveButton)

        preferences = AppPreferences.getGKPreferences(this)
        originalPreferences = AppPreferences.getGKPreferences(this)

        // Twelve-hour pattern with an AM/PM marker, such as "07:30 AM"; Locale.US fixes the marker
        // text so it parses the same under any device language.
        simpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US)

        // Initialise dialogs
        overlapDialog = AlertDialog.Builder(this)
            .setMessage(R.string.overlapping_error)
            .setPositiveButton(R.string.ok, null)

        // The positive button only dismisses, so the user stays on the screen, while the negative
        // button finishes the activity and drops the edits.
        unsavedChangesDialog = AlertDialog.Builder(this)
            .setMessage(R.string.unsaved_changes)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(
                R.string.delete_changes
            ) { _, _ ->
                finish()
            }

        // Must run after the views are found and the preferences are loaded, because both steps
        // read them.
        setSpinnerTimes()
        setUpSaveButton()
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return false
    }

    override fun onBackPressed() {
        // Any field that differs from the baseline, or a missing baseline, holds the back
        // navigation behind the unsaved-changes dialog.
        if (createFieldsChangedList(originalPreferences).size > 0) {
            unsavedChangesDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Parses each view's text into seconds and returns the labels of the fields whose value
     * differs from comparison; a null comparison reports all four.
     */
    private fun createFieldsChangedList(comparison: GKPreferences?): ArrayList<String> {
        val fieldsChanged = ArrayList<String>()
        val morningTime: Int
        val afternoonTime: Int
        val eveningTime: Int
        val nightTime: Int
        if (DateUtil.is24HourFormat(this)) {
            morningTime = getTimeInSeconds(morningTimeView.dateText())
            afternoonTime = getTimeInSeconds(afternoonTimeView.dateText())
            eveningTime = getTimeInSeconds(eveningTimeView.dateText())
            nightTime = getTimeInSeconds(nightTimeView.dateText())
        } else {
            morningTime = getTimeInSeconds(morningTimeView.dateText())
            afternoonTime = getTimeInSeconds(afternoonTimeView.dateText())
            eveningTime = getTimeInSeconds(eveningTimeView.dateText())
            nightTime = getTimeInSeconds(nightTimeView.dateText())
        }
        if (comparison == null || morningTime != comparison.breakfastBegin) {
            fieldsChanged.add("Morning")
        }
        if (comparison == null || afternoonTime != comparison.lunchBegin) {
            fieldsChanged.add("Afternoon")
        }
        if (comparison == null || eveningTime != comparison.dinnerBegin) {
            fieldsChanged.add("Evening")
        }
        if (comparison == null || nightTime != comparison.midnightSnackBegin) {
            fieldsChanged.add("Night")
        }
        return fieldsChanged
    }

    /**
     * Keeps only hour-of-day and minute of the parsed date: "07:30 AM" gives 7*3600+30*60 = 27000,
     * and in 24-hour mode "19:45" gives 71100. Text that cannot be parsed is logged and yields 0.
     */
    private fun getTimeInSeconds(hourOfDay: String): Int {
        if (DateUtil.is24HourFormat(this)) {
            // Replaces the shared formatter, so every later parse in this activity also uses the
            // 24-hour pattern.
            simpleDateFormat = SimpleDateFormat("kk:mm", Locale.US)
        }
        val theDate: Date
        try {
            theDate = simpleDateFormat.parse(hourOfDay)!!
        } catch (e: Exception) {
            logger.e(e.message)
            return 0
        }
        val calendar = GregorianCalendar()
        calendar.time = theDate
        // HOUR_OF_DAY runs from 0 to 23, so "12:15 AM" becomes 900 and "12:15 PM" becomes 44100.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
    }

    /**
     * Returns false only when breakfast <= lunch <= dinner <= night snack, so equal start times
     * pass. For example, 25200, 43200, 64800, 79200 passes, while lunch 43200 with dinner 43000
     * fails. A null working set also returns false, and all four fields are expected to be set.
     */
    private fun mealTimesOverlap(): Boolean {
        val prefs = preferences ?: return false
        val breakfastBegin: Int = prefs.breakfastBegin!!
        val lunchBegin: Int = prefs.lunchBegin!!
        if (breakfastBegin <= lunchBegin) {
            val dinnerBegin: Int = prefs.dinnerBegin!!
            if (lunchBegin <= dinnerBegin && dinnerBegin <= prefs.midnightSnackBegin!!) {
                return false
            }
        }
        return true
    }

    private fun savePreferenceChanges() {
        // Writes and syncs only when there is no baseline or compareTo reports a difference, so
        // saving unchanged times shows no toast.
        if (originalPreferences == null || originalPreferences!!.compareTo(preferences) != 0) {
            AppPreferences.setGKPreferencesAndServerSync(this, preferences)
            Toast.makeText(this, R.string.time_saved, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setSpinnerTimes() {
        // Converts stored seconds to milliseconds before building each date, e.g. 27000 s becomes
        // 27,000,000 ms.
        morningTimeView.setDate(DateUtil.makeDate(TimeUnit.SECONDS.toMillis(preferences!!.breakfastBegin!!.toLong())))
        afternoonTimeView.setDate(DateUtil.makeDate(TimeUnit.SECONDS.toMillis(preferences!!.lunchBegin!!.toLong())))
        eveningTimeView.setDate(DateUtil.makeDate(TimeUnit.SECONDS.toMillis(preferences!!.dinnerBegin!!.toLong())))
        nightTimeView.setDate(DateUtil.makeDate(TimeUnit.SECONDS.toMillis(preferences!!.midnightSnackBegin!!.toLong())))
    }

    private fun setUpSaveButton() {
        saveButton.setOnClickListener {
            // Snapshots the current working values so a rejected edit can be undone; missing
            // values fall back to 0.
            val prevBreakfastBegin: Int = preferences?.breakfastBegin ?: 0
            val prevLunchBegin: Int = preferences?.lunchBegin ?: 0
            val prevDinnerBegin: Int = preferences?.dinnerBegin ?: 0
            val prevMidnightSnackBegin: Int = preferences?.midnightSnackBegin ?: 0
            if (DateUtil.is24HourFormat(this)) {
                preferences?.breakfastBegin = getTimeInSeconds(morningTimeView.dateText())
                preferences?.lunchBegin = getTimeInSeconds(afternoonTimeView.dateText())
                preferences?.dinnerBegin = getTimeInSeconds(eveningTimeView.dateText())
                preferences?.midnightSnackBegin = getTimeInSeconds(nightTimeView.dateText())
            } else {
                preferences?.breakfastBegin = getTimeInSeconds(morningTimeView.dateText())
                preferences?.lunchBegin = getTimeInSeconds(afternoonTimeView.dateText())
                preferences?.dinnerBegin = getTimeInSeconds(eveningTimeView.dateText())
                preferences?.midnightSnackBegin = getTimeInSeconds(nightTimeView.dateText())
            }

            if (mealTimesOverlap()) {
                // Restore the previous times before showing the error
                preferences?.breakfastBegin = prevBreakfastBegin
                preferences?.lunchBegin = prevLunchBegin
                preferences?.dinnerBegin = prevDinnerBegin
                preferences?.midnightSnackBegin = prevMidnightSnackBegin
                overlapDialog.show()
                // Reloads the views from the restored values, so the rejected edit is undone on
                // screen as well.
                setSpinnerTimes()
            } else {
                savePreferenceChanges()
                // Copies the saved values into the baseline so onBackPressed stops reporting them;
                // a null working value leaves that baseline field unchanged.
                originalPreferences?.let { it.breakfastBegin = preferences?.breakfastBegin ?: it.breakfastBegin }
                originalPreferences?.let { it.lunchBegin = preferences?.lunchBegin ?: it.lunchBegin }
                originalPreferences?.let { it.dinnerBegin = preferences?.dinnerBegin ?: it.dinnerBegin }
                originalPreferences?.let { it.midnightSnackBegin = preferences?.midnightSnackBegin ?: it.midnightSnackBegin }
            }
        }
    }
}
