/*
 * Shows one exercise event for confirmation or editing and hands the result back to the host
 * activity. onCreateView loads the exercise from the database by guid, falls back to the parcelled
 * copy in the arguments, and binds its name, intensity, duration and calories to the views.
 * Duration is kept in seconds in a field that the picker dialog replaces and that saveInput copies
 * back onto the exercise. save checks the required name and copies the views into the exercise. It
 * writes to the database only in EDIT mode, then returns the exercise to the activity with a
 * result code that depends on the mode.
 */
package com.garvelin.logbook.fragment.event

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.library.dialogs.AddEventDurationPickerDialog
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.util.TimeUtil

import java.sql.SQLException
import java.util.Date

class ConfirmExerciseFragment : BaseEventFragment(), View.OnClickListener, TextWatcher {
    private lateinit var exerciseNameEditText: EditTextWithTitleField
    private lateinit var exerciseNameTextView: GarvelinTextView
    private lateinit var exerciseCaloriesEditText: EditTextWithTitleField
    private lateinit var exerciseDurationEditText: EditTextWithTitleField
    private lateinit var exerciseIntensitySeek: SeekBar
    private lateinit var deleteExercise: LinearLayout
    private lateinit var bottomDivider: View
    /**
     * Seconds. setUpDuration fills it from the exercise or DEFAULT_DURATION, the picker replaces
     * it, and saveInput writes it back to the exercise.
     */
    private var duration: Int? = null
    private var mode: EventConfirmationActivity.Mode? = null
    private lateinit var exercise: GKExercise;

    /**
     * Source of the event: "History" when editing, "Add Event" otherwise.
     */
    private var sourceFromQuickAdd: String? = null;

    /**
     * Converts the picked hours and minutes to seconds, so 1 h 15 min gives (60 + 15) * 60 = 4500,
     * then redraws the duration text.
     */
    private val onDurationSetListener = AddEventDurationPickerDialog.OnDurationSetListener { _, hours, minutes ->
        duration = (hours * 60 + minutes) * 60
        setDurationText()
    }

    /**
     * Button listener for the save error dialog: the activity is marked cancelled and closed, so
     * no exercise is returned.
     */
    private val createErrorDialogListener = DialogInterface.OnClickListener { _, _ ->
        activity?.setResult(Activity.RESULT_CANCELED)
        activity?.finish()
    }

    companion object {

        /**
         * 1800 seconds, that is 30 minutes.
         */
        private const val DEFAULT_DURATION = 30 * 60

        /**
         * Both the whole exercise and its guid are stored, so onCreateView can prefer the database
         * copy and still work when the exercise is not stored yet.
         */
        fun newInstance(exercise: GKExercise, mode: EventConfirmationActivity.Mode?):  ConfirmExerciseFragment  {
            val args = Bundle()
            args.putSerializable("mode", mode)
            args.putParcelable("event", exercise)
            args.putString("event_guid", exercise.guid)
            return ConfirmExerciseFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_confirm_exercise, container, false)
        // When getExerciseByGuid yields null the parcelled argument is used instead; the !! throws
        // if that is missing too.
        exercise = databaseHelper.getExerciseByGuid(arguments?.getString("event_guid"))
                ?: arguments?.getParcelable<GKExercise>("event")!!

        mode = arguments?.getSerializable("mode") as EventConfirmationActivity.Mode

        sourceFromQuickAdd = if (mode == EventConfirmationActivity.Mode.EDIT) "History" else "Add Event";

        initializeViews(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The save icon is computed once the host activity exists; later refreshes come from
        // afterTextChanged.
        updateSaveIcon()
    }

    override fun getTitle(): String? {
        return getString(R.string.exercise)
    }

    override fun exitFromSearchMode() {
        // empty body
    }

    override fun updateSearchBar() {
        // empty body
    }

    override fun updateListPadding(listViewPadding: Int) {
        // empty body
    }

    private fun initializeViews(view: View) {
        exerciseNameEditText = view.findViewById(R.id.exerciseNameEditText)
        exerciseNameTextView = view.findViewById(R.id.exerciseNameTextView)
        exerciseCaloriesEditText = view.findViewById(R.id.exerciseCaloriesEditText)
        exerciseIntensitySeek = view.findViewById(R.id.exerciseIntensitySeek)
        deleteExercise = view.findViewById(R.id.deleteExercise)
        bottomDivider = view.findViewById(R.id.bottomDivider)
        exerciseDurationEditText = view.findViewById(R.id.exerciseDurationEditText)

        // if the user manually entered text for the exercise use edit text otherwise a text view
        if (!exercise.name.isNullOrEmpty() && !exercise.manuallyEnteredText) {
            exerciseNameTextView.visibility = View.VISIBLE
            exerciseNameTextView.text = exercise.name
        } else {
            exerciseNameEditText.visibility = View.VISIBLE
            exercise.manuallyEnteredText = true // set to true if name is an empty string
            exerciseNameEditText.setText(exercise.name)
            exerciseNameEditText.setHint(this.getString(R.string.exercise))
        }

        exerciseIntensitySeek.thumb.setColorFilter(ContextCompat.getColor(requireContext(), R.color.actionPrimary),
                PorterDuff.Mode.SRC_ATOP)
        // Intensity maps straight onto the seek bar progress, and saveInput reads it back
        // unchanged.
        exerciseIntensitySeek.progress = exercise.intensity
        setUpDuration(view)
        setUpCalories(view)
        setUpListeners(view)
    }

    private fun setDurationText(view: View? = this.view) {
        // Writes nothing while duration is null. The hours part and its separator are added only
        // when hours is non-zero, so the minutes part is always present.
        duration?.let { nonNullDuration ->
            val hours = TimeUtil.hoursFromSeconds(nonNullDuration.toFloat())
            val minutes = TimeUtil.minutesFromSeconds(nonNullDuration.toFloat())
            val text = StringBuilder()
            if (hours != 0) {
                text.append(resources.getQuantityString(R.plurals.hours, hours, hours.toString()))
                text.append(resources.getString(R.string.comma_space))
            }
            text.append(resources.getQuantityString(R.plurals.minutes, minutes, minutes.toString()))

            exerciseDurationEditText.setText(text)
        }
    }

    private fun setUpDuration(view: View) {
        // A missing stored duration becomes 30 minutes, so duration is non-null when the click
        // listener below uses !!.
        duration = exercise.duration ?: DEFAULT_DURATION

        exerciseDurationEditText.apply {
            setHint(getString(R.string.duration))
            // The field cannot be typed into; a click opens the picker, which starts at the
            // current duration.
            setEditTextFocusable(false)
            setOnClickListener {
                val hours = TimeUtil.hoursFromSeconds(duration!!.toFloat())
                val minutes = TimeUtil.minutesFromSeconds(duration!!.toFloat())
                AddEventDurationPickerDialog(context, onDurationSetListener, hours, minutes).show()
            }
        }
        setDurationText(view)
    }

    private fun setUpCalories(view: View) {
        with(exerciseCaloriesEditText) {
            setHint(getString(R.string.calories_burned_optional))
            setInputType(InputType.TYPE_CLASS_NUMBER)
            // Digits only and at most 4 characters, so the largest value is 9999.
            setFilters(InputFilter.LengthFilter(4))

            // With no stored value the field stays empty and shows the hint.
            if (exercise.caloriesBurned != null) {
                setText(String.format("%s", exercise.caloriesBurned))
            }
        }
    }


    private fun setUpListeners(view: View) {
        // The delete row appears only when editing, and the bottom divider is hidden in its place.
        if (mode == EventConfirmationActivity.Mode.EDIT) {
            deleteExercise.visibility = View.VISIBLE
            deleteExercise.setOnClickListener(this)
            bottomDivider.visibility = View.GONE
        }
        // Each change to the editable name refreshes the save icon through afterTextChanged.
        exerciseNameEditText.addTextChangedListener(this)
    }


    /**
     * Copies the view state into the exercise and hands it to addEventActions. Returns false only
     * when a NumberFormatException escapes one of the first two blocks, after logging it and
     * showing a toast.
     */
    private fun saveInput(date: Date?): Boolean {
        try {
            if (exercise.manuallyEnteredText) {
                val text = exerciseNameEditText.text.toString()
                if (text.isEmpty()) {
                    // An empty manual name is saved as the generic exercise label.
                    exercise.name = resources.getString(R.string.exercise)
                } else {
                    exercise.name = text
                }
            } else {
                exercise.name = exerciseNameTextView.text.toString()
            }
            exercise.intensity = exerciseIntensitySeek.progress
            exercise.duration = duration
        } catch (e: NumberFormatException) {
            logger.e("Error validating exercise fields.", e)
            Toast.makeText(context, R.string.invalid_field_input, Toast.LENGTH_SHORT)
                    .show()
            return false
        }
        try {
            var calories: Int? = null
            try {
                // Removes the " <calories label>" suffix before parsing, so "250 " plus the label
                // becomes 250. A blank or non-numeric field makes toInt throw, and the inner catch
                // leaves calories null, which clears caloriesBurned.
                val calorieText = exerciseCaloriesEditText.text.toString().
                        replace(" " + resources.getString(R.string.calories_lower_case), "")
                calories = calorieText.toInt()
            } catch (ignored: Exception) { }

            exercise.caloriesBurned = calories
            exercise.timestampGMT = date
        } catch (e: NumberFormatException) {
            logger.e("Error validating exercise fields.", e)
            Toast.makeText(context, R.string.invalid_field_input, Toast.LENGTH_SHORT)
                    .show()
            return false
        }

        try {
            // The host is told about the exercise before save decides whether to write it to the
            // database.
            addEventActions.onEventAdded(exercise)
        } catch (e: NumberFormatException) {
            logger.e("Error validating exercise fields.", e)
            Toast.makeText(context, R.string.invalid_field_input, Toast.LENGTH_SHORT)
                    .show()
            return true
        }

        return true
    }

    private fun deleteExercise() {
        // Deletion runs as a separate task; the activity closes at once without setting a result.
        DeleteEventTask(requireContext(), databaseHelper, exercise).execute()
        activity?.finish()
    }

    private fun createExercise(): Boolean {
        return try {
            // On SQLException the error dialog is shown and false is returned, so save sets no
            // result; the dialog button then cancels and closes the activity.
            databaseHelper.createOrUpdate(context, exercise)
            true
        } catch (e: SQLException) {
            logger.e("Error creating exercise", e)
            DialogUtility.showErrorDialog(context, R.string.event_save_error_title, R.string.exercise_save_error, createErrorDialogListener)
            false
        }
    }

    /**
     * Steps run in this order: required-name check, saveInput, a database write only in EDIT mode,
     * and then the result intent. An early return at any step leaves the activity open, except for
     * the dialog path in createExercise.
     */
    override fun save(date: Date?) {
        if (displayRequiredFieldError()) {
            return
        }

        // 205 for EDIT and 204 for every other mode; the value goes to setResult as the result
        // code that the caller reads.
        val requestCode =
                if (mode == EventConfirmationActivity.Mode.EDIT) {
                    205
                } else {
                    204
                }
        if (saveInput(date)) {
            if (mode == EventConfirmationActivity.Mode.EDIT) {
                if (!createExercise()) return
            }
            val response = Intent()
            // The caller gets the updated exercise and the mode under these extra keys.
            response.putExtra("exercise", exercise)
            response.putExtra("mode", mode)
            activity?.setResult(requestCode, response)
            activity?.finish()
        }
    }

    override fun updateSaveIcon() {
        addEventActions.onUpdateSaveIcon()
    }

    override fun displayRequiredFieldError(): Boolean {
        // An error appears only on the manual-name path when the edit text is empty; in every
        // other case any earlier error is cleared.
        return if (exercise.manuallyEnteredText && exerciseNameEditText.text.isEmpty()) {
            // manual text has been entered but nothing is written in the edit text field
            exerciseNameEditText.setError(getString(R.string.exercise_name_required))
            true
        } else {
            // Clear error.
            exerciseNameEditText.setError(null)
            false
        }
    }

    override fun getNumberOfSelectedItems(): Int {
        // Reports 1 when either name view holds text and 0 when both are empty.
        return if (exerciseNameEditText.text.toString().isEmpty() && exerciseNameTextView.text.toString().isEmpty()){
            0
        } else {
            1
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the delete row registers this fragment as a click listener, and only in EDIT
            // mode.
            R.id.deleteExercise -> deleteExercise()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // no op
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // no op
    }

    override fun afterTextChanged(s: Editable) {
        // Keeps the save icon in step with the name field, which decides displayRequiredFieldError
        // and getNumberOfSelectedItems.
        updateSaveIcon()
    }
}
