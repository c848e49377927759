/*
 * A dialog for picking the user's weight and its unit, loaded from AppPreferences in onCreate and
 * handed to the UserSetListener on Continue. A spinner chooses the unit and an EditText holds the
 * number. Each unit change converts the typed value to grams on the user object, then redraws the
 * field in the new unit. The user object keeps weight in grams, with SPECIAL_DEFAULT_VALUE marking
 * a weight not yet entered. setUpWeightFields must run before any spinner event, since the
 * listener reads the views it binds.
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
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.i18n.InputUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.logbook.utility.UserSetListener
import com.garvelin.util.ConversionUtil
import java.text.ParseException
import math.MathUtil

class WeightDialogFragment : DialogFragment() {
    private lateinit var user: GKUser
    private var listener: UserSetListener? = null
    private var dialogView: View? = null
    private lateinit var weightUnitsSpinner: Spinner
    private lateinit var weightEditText: EditText
    private lateinit var weightUnitsList: ArrayList<String>
    private var weightUnitsAdapter: ArrayAdapter<String>? = null
    /**
     * Spinner position to restore on the second setup event: the NOT_SPECIFIED ordinal when the
     * stored weight is 0, otherwise the stored unit's ordinal.
     */
    private var originalWeightUnits = 0

    // The first two selection events come from setting up the spinner, not from the user
    private var weightFlag = false
    private var secondWeightFlag = false

    /**
     * Spinner positions index GKUser.WeightUnits.values() directly, so the R.array.weight_units
     * entries must be in enum order.
     */
    private val weightUnitSelected: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // First event: draw the field for the stored unit, then rebind the adapter so a
            // changed first entry is shown.
            if (!weightFlag) {
                updateWeightFields()
                weightUnitsAdapter?.notifyDataSetChanged()
                weightUnitsSpinner.adapter = weightUnitsAdapter
                weightUnitsSpinner.setSelection(position)
                weightFlag = true
                secondWeightFlag = false
            } else if (!secondWeightFlag) {
                weightUnitsSpinner.setSelection(originalWeightUnits)
                secondWeightFlag = true
            } else {
                // Only a real unit change is handled. Reselecting the current unit leaves the
                // typed value alone.
                if (position != user.weightUnits.ordinal) {
                    // Converted with the old unit still set. An empty or zero field gives 0, which
                    // becomes SPECIAL_DEFAULT_VALUE, so the display methods then show the fixed
                    // default.
                    user.weight = gramsFromWeightEditText(false).takeIf { it > 0 } ?: SPECIAL_DEFAULT_VALUE
                    user.weightUnits = GKUser.WeightUnits.values()[position]
                    updateWeightFields()
                    weightUnitsAdapter?.notifyDataSetChanged()
                    weightUnitsSpinner.adapter = weightUnitsAdapter
                    weightUnitsSpinner.setSelection(position)
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = AppPreferences.getGKUser(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = activity!!.layoutInflater.inflate(R.layout.weight_picker_dialog, null)
        val builder = AlertDialog.Builder(context!!)
        builder.setView(dialogView)
        builder.setTitle(R.string.weight)
        builder.setPositiveButton(
            R.string.continue_text
        ) { _, _ ->
            user.weightUnits = GKUser.WeightUnits.values()[weightUnitsSpinner.selectedItemPosition]
            // The weight is read after the unit is set, so it is converted in the chosen unit.
            // NOT_SPECIFIED is stored as 0, not as the marker.
            user.weight = if (user.weightUnits == GKUser.WeightUnits.NOT_SPECIFIED) 0 else gramsFromWeightEditText(false)
            listener?.onGKUserSet(user)
        }
        builder.setNegativeButton(R.string.cancel, null)
        setUpWeightFields(dialogView!!)
        return builder.create()
    }

    private fun updateWeightFields() {
        // A weight of 0 counts as not specified whatever the unit, so the keyboard is closed and
        // the number field hidden.
        if (user.weightUnits == GKUser.WeightUnits.NOT_SPECIFIED || user.weight == 0) {
            val imm = context
                ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(weightEditText.windowToken, 0)
            displayWeightNotSpecified()
        } else if (user.weightUnits == GKUser.WeightUnits.LBS && user.weight > 0) {
            displayWeightImperial()
        } else if (user.weightUnits == GKUser.WeightUnits.KG && user.weight > 0) {
            displayWeightMetric()
        }
    }

    private fun setUpWeightFields(view: View) {
        // A stored weight of 0 forces the unit to NOT_SPECIFIED, so the dialog opens on that
        // entry.
        originalWeightUnits = if (user.weight == 0) {
            user.weightUnits = GKUser.WeightUnits.NOT_SPECIFIED
            GKUser.WeightUnits.NOT_SPECIFIED.ordinal
        } else {
            user.weightUnits.ordinal
        }
        weightUnitsSpinner = view.findViewById<View>(R.id.weight_units) as Spinner
        weightEditText = view.findViewById<View>(R.id.weight_edit_text) as EditText
        // InputUtility.NumberInputFilter is built with 4 and 1. The display methods format with 1
        // decimal place to match.
        val filter = InputUtility.NumberInputFilter(4, 1)
        weightEditText.filters = arrayOf<InputFilter>(filter)
        weightEditText.addTextChangedListener(SwitchDecimalTextWatcher(weightEditText))
        weightUnitsList = ArrayList()
        val units: Array<out String> = resources.getStringArray(R.array.weight_units)
        weightUnitsList.addAll(units)
        // The adapter wraps weightUnitsList itself, so the display methods' edits to entry 0 show
        // after notifyDataSetChanged.
        weightUnitsAdapter = ArrayAdapter(context!!, R.layout.simple_spinner, weightUnitsList)
        weightUnitsSpinner.onItemSelectedListener = weightUnitSelected
    }

    fun setListener(listener: UserSetListener?) {
        this.listener = listener
    }

    /**
     * A value that fails to parse is treated as 0. For NOT_SPECIFIED the field is ignored: the
     * result is 0 when saving the profile and SPECIAL_DEFAULT_VALUE otherwise. LBS and KG are
     * converted to grams and passed to MathUtil.limit with 450900.
     */
    private fun gramsFromWeightEditText(savingProfile: Boolean): Int {
        var weightValue = 0f
        try {
            weightValue = InputUtility.getEditTextFloat(weightEditText)
        } catch (e: ParseException) {
        }
        return when (user.weightUnits ?: GKUser.WeightUnits.NOT_SPECIFIED) {
            GKUser.WeightUnits.NOT_SPECIFIED -> if (savingProfile) 0 else SPECIAL_DEFAULT_VALUE
            GKUser.WeightUnits.LBS -> MathUtil.limit(ConversionUtil.poundsToGrams(weightValue), 450900)
            GKUser.WeightUnits.KG -> MathUtil.limit(ConversionUtil.kilogramsToGrams(weightValue), 450900)
        }
    }

    private fun displayWeightImperial() {
        // Entry 0 reads "-" while a real unit is chosen, and the not-specified label otherwise.
        // The list size stays the same.
        weightUnitsList.removeAt(0)
        weightUnitsList.add(0, "-")
        // The marker is replaced with 68000 grams before converting, so the field never shows the
        // converted marker.
        if (user.weight == SPECIAL_DEFAULT_VALUE) {
            user.weight = 68000
        }
        val weightValue: Float = ConversionUtil.gramsToPounds(user.weight)
        weightEditText.setText(InputUtility.formatNumber(weightValue, 1))
        weightEditText.visibility = View.VISIBLE
    }

    private fun displayWeightMetric() {
        weightUnitsList.removeAt(0)
        weightUnitsList.add(0, "-")
        if (user.weight == SPECIAL_DEFAULT_VALUE) {
            user.weight = 68000
        }
        val weightValue: Float = ConversionUtil.gramsToKilograms(user.weight)
        weightEditText.setText(InputUtility.formatNumber(weightValue, 1))
        weightEditText.visibility = View.VISIBLE
    }

    private fun displayWeightNotSpecified() {
        weightUnitsList.removeAt(0)
        weightUnitsList.add(0, getString(R.string.not_specified))
        // Setting the marker here means a later switch to LBS or KG opens on the 68000-gram
        // default.
        user.weight = SPECIAL_DEFAULT_VALUE
        weightEditText.visibility = View.GONE
    }

    companion object {
        // Marks a weight that has not been entered yet
        private const val SPECIAL_DEFAULT_VALUE = 99999

        /**
         * Only the listener is set here, so a fragment recreated by the system has no listener and
         * Continue reports to nobody.
         */
        fun newInstance(listener: UserSetListener?): WeightDialogFragment {
            val weightDialogFragment = WeightDialogFragment()
            weightDialogFragment.setListener(listener)
            return weightDialogFragment
        }
    }
}
