/*
 * Shows a height picker dialog that edits the height and height units of a GKUser read from
 * AppPreferences and hands the edited user to a UserSetListener when the positive button is
 * pressed. onCreate loads the user, and onCreateDialog builds the AlertDialog and calls
 * setUpHeightFields to wire the spinners, the metric text field and the units-selection listener.
 * Each units change runs updateHeightFields, which calls one display method to show the matching
 * inputs and fill them from user.height. user.height holds inches for imperial, millimeters for
 * metric, and SPECIAL_DEFAULT_VALUE while the units are not specified.
 */
package com.garvelin.logbook.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.i18n.InputUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.logbook.utility.UserSetListener
import com.garvelin.util.ConversionUtil
import java.text.ParseException
import math.MathUtil
import app.preferences.AppPreferences

class HeightDialogFragment : DialogFragment {
    private lateinit var user: GKUser

    private var dialogView: View? = null

    private lateinit var heightFeetSpinner: Spinner

    private lateinit var heightInchesSpinner: Spinner

    private lateinit var heightUnitsSpinner: Spinner

    private var heightUnitsAdapter: ArrayAdapter<String>? = null

    private lateinit var heightMetricEditText: EditText

    private lateinit var heightImperialLayout: LinearLayout

    private var listener: UserSetListener? = null

    private var heightUnitsList: ArrayList<String>? = null

    @Suppress("ConstPropertyName")
    companion object {
        /**
         * Sentinel written into user.height when units are not specified; the imperial and metric
         * display methods replace it with defaults.
         */
        private const val SPECIAL_DEFAULT_VALUE = 99999

        fun newInstance(listener: UserSetListener?): HeightDialogFragment {
            val heightDialogFragment = HeightDialogFragment()
            heightDialogFragment.setListener(listener)
            return heightDialogFragment
        }
    }

    constructor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user must be loaded here, before onCreateDialog, because the lateinit field is read
        // during field setup and by the button handler.
        user = AppPreferences.getGKUser(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        dialogView = inflater.inflate(R.layout.height_picker_dialog, null)
        val builder = AlertDialog.Builder(context!!)
        builder.setView(dialogView)
        builder.setTitle(R.string.height)

        builder.setPositiveButton(
            R.string.continue_text
        ) { _, _ ->
            user.heightUnits = GKUser.HeightUnits.values()[heightUnitsSpinner.selectedItemPosition]
            when (user.heightUnits) {
                GKUser.HeightUnits.NOT_SPECIFIED -> user.height = 0
                GKUser.HeightUnits.IMPERIAL -> user.height = inchesFromHeightSpinners()
                // Metric input is capped at 3009 mm, so typing 400.0 cm gives 4000 mm and stores
                // 3009.
                GKUser.HeightUnits.METRIC -> user.height = millimetersFromHeightEditText().coerceAtMost(3009)
                else -> user.height = 0
            }

            listener?.onGKUserSet(user)
        }
        builder.setNegativeButton(R.string.cancel, null)
        // The fields and listener must be wired before the dialog is created, because the positive
        // button reads these views.
        setUpHeightFields(dialogView!!)
        val dialog = builder.create()
        return dialog
    }

    fun setListener(listener: UserSetListener?) {
        this.listener = listener
    }


    private fun displayHeightImperial() {
        // While a unit is shown, the first entry of the units list reads "-". The selection
        // listener notifies the adapter after this change.
        heightUnitsList?.removeAt(0)
        heightUnitsList?.add(0, "-")

        if (user.height == SPECIAL_DEFAULT_VALUE) {
            // 65 inches (5 ft 5 in) is the imperial default, equal to the metric default of 1651
            // mm.
            user.height = 65
        }
        heightImperialLayout.visibility = View.VISIBLE
        heightMetricEditText.visibility = View.GONE

        // Convert height from inches to feet and inches
        val feet = user.height / 12
        val inches = user.height % 12
        // Spinner positions stand for the numbers themselves, matching inchesFromHeightSpinners.
        // For example, 65 inches selects position 5 for feet and position 5 for inches.
        heightFeetSpinner.setSelection(feet, true)
        heightInchesSpinner.setSelection(inches, true)
    }

    private fun displayHeightMetric() {
        heightUnitsList?.removeAt(0)
        heightUnitsList?.add(0, "-")

        if (user.height == SPECIAL_DEFAULT_VALUE) {
            user.height = 1651
        }
        heightImperialLayout.visibility = View.GONE
        heightMetricEditText.visibility = View.VISIBLE

        // Millimeters are shown as centimeters with one decimal place, so 1651 is displayed as
        // 165.1.
        heightMetricEditText.setText(
            InputUtility.formatNumber(
                ConversionUtil.millimetersToCentimeters(user.height),
                1
            )
        )
    }

    private fun displayHeightNotSpecified() {
        heightUnitsList?.removeAt(0)
        heightUnitsList?.add(0, context!!.getString(R.string.not_specified))

        // A later switch to imperial or metric sees this sentinel and substitutes its default, so
        // no conversion is done from the not-specified state.
        user.height = SPECIAL_DEFAULT_VALUE
        heightImperialLayout.visibility = View.GONE
        heightMetricEditText.visibility = View.GONE
    }


    /**
     * Rebuilds total inches from the two spinner positions; feet 5 and inches 5 give 5*12+5 = 65.
     */
    private fun inchesFromHeightSpinners(): Int {
        val selectedFeet = heightFeetSpinner.selectedItemPosition
        return (selectedFeet * 12) +
                heightInchesSpinner.selectedItemPosition
    }


    private fun millimetersFromHeightEditText(): Int {
        var heightCentimeters = 0f

        // If the text can't be parsed, the height stays 0 and the method returns 0 mm.
        try {
            heightCentimeters = InputUtility.getEditTextFloat(heightMetricEditText)
        } catch (pe: ParseException) {
            // ignored
        }
        // Centimeters are scaled to millimeters and rounded, so 165.1 becomes 1651.
        val heightMillimeters = heightCentimeters * 10

        return MathUtil.roundFloat(heightMillimeters)
    }


    /**
     * Ordinal of the user's units when the fields were set up. The second selection callback
     * restores the spinner to this ordinal.
     */
    private var originalHeightUnits: Int = 0
    /**
     * These flags count the selection callbacks. The first one renders the fields, the second
     * restores the original units, and only the ones after that are treated as user changes.
     */
    private var heightFlag: Boolean = false
    private var secondHeightFlag: Boolean = false

    private val heightUnitSelected: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View,
                position: Int, id: Long
            ) {
                // This first callback renders the fields for the stored units. It also reattaches
                // the units adapter here, the only place the adapter is set on the spinner, and
                // reselects the current position.
                if (!heightFlag) {
                    updateHeightFields()
                    heightUnitsAdapter?.notifyDataSetChanged()
                    heightUnitsSpinner.adapter = heightUnitsAdapter
                    heightUnitsSpinner.setSelection(position)
                    heightFlag = true
                    secondHeightFlag = false
                } else if (!secondHeightFlag) {
                    heightUnitsSpinner.setSelection(originalHeightUnits)
                    secondHeightFlag = true
                } else {
                    // Height is converted only between imperial and metric; any switch involving
                    // not specified keeps the raw height value.
                    if (position != user.heightUnits.ordinal) {
                        if (user.heightUnits.ordinal == 1 && position == 2) { // From Imperial to Metric
                            user.height =
                                ConversionUtil.inchesToMillimeter(inchesFromHeightSpinners()).coerceAtMost(3009)
                        } else if (user.heightUnits.ordinal == 2 && position == 1) {
                            // Converted inches are capped at 119. For example, 1651 mm converts to
                            // about 65 inches.
                            user.height =
                                ConversionUtil.millimetersToInches(millimetersFromHeightEditText()).coerceAtMost(119)
                        }
                        // Units are updated only after the conversion, because the conversion
                        // branches read the old units.
                        user.heightUnits = GKUser.HeightUnits.values()[position]
                        updateHeightFields()
                        heightUnitsAdapter?.notifyDataSetChanged()
                        heightUnitsSpinner.adapter = heightUnitsAdapter
                        heightUnitsSpinner.setSelection(position)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

    private fun setUpHeightFields(view: View) {
        // The original units are captured before the listener is attached, since the listener's
        // second callback depends on this value.
        originalHeightUnits = user.heightUnits.ordinal
        heightFeetSpinner = view.findViewById(R.id.heightFeet)
        heightFeetSpinner.adapter = ArrayAdapter<Any?>(
            context!!,
            R.layout.simple_spinner,
            resources.getStringArray(R.array.height_feet_values)
        )
        heightInchesSpinner = view.findViewById(R.id.heightInches)
        heightInchesSpinner.adapter = ArrayAdapter<Any?>(
            context!!,
            R.layout.simple_spinner,
            resources.getStringArray(R.array.height_inches_values)
        )
        heightUnitsSpinner = view.findViewById(R.id.heightUnits)
        heightImperialLayout = view.findViewById(R.id.heightImperial)

        heightMetricEditText = view.findViewById(R.id.heightCm)
        // Input is limited by NumberInputFilter(3, 1), and the watcher is attached to handle the
        // decimal separator as typed.
        heightMetricEditText.filters = arrayOf<InputFilter>(InputUtility.NumberInputFilter(3, 1))
        heightMetricEditText.addTextChangedListener(SwitchDecimalTextWatcher(heightMetricEditText))

        // The units array is copied into a mutable list so the display methods can replace its
        // first entry.
        heightUnitsList = resources.getStringArray(R.array.height_units).toCollection(ArrayList())
        heightUnitsAdapter = ArrayAdapter(
            context!!,
            R.layout.simple_spinner, heightUnitsList!!
        )


        heightUnitsSpinner.onItemSelectedListener = heightUnitSelected
    }

    /**
     * Chooses the display method from user.heightUnits; any value not listed falls back to the
     * not-specified layout.
     */
    private fun updateHeightFields() {
        when (user.heightUnits) {
            GKUser.HeightUnits.NOT_SPECIFIED -> displayHeightNotSpecified()
            GKUser.HeightUnits.IMPERIAL -> displayHeightImperial()
            GKUser.HeightUnits.METRIC -> displayHeightMetric()
            else -> displayHeightNotSpecified()
        }
        // The soft keyboard is hidden whenever the metric text field is not the visible input, so
        // it doesn't stay open over the spinners.
        if (user.heightUnits != GKUser.HeightUnits.METRIC) {
            val inputManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(heightMetricEditText.windowToken, 0)
        }
    }
}
