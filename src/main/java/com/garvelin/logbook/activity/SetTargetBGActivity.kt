/*
 * Lets the user view and edit three blood glucose target limits (a lower limit, a fasting upper
 * limit and a non-fasting upper limit) whenever a meter unit is set. onCreate loads preferences
 * twice and keeps the second copy as a baseline. It then sets unit-dependent bounds and input
 * filters and fills the fields from internal values. One shared focus listener checks each field
 * when it loses focus and puts back the value it held on focus if the input fails. Back navigation
 * converts the fields to internal values and saves, with server sync, only if they differ from the
 * baseline.
 */
package com.garvelin.logbook.activity

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.InputUtility.NumberInputFilter
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.ConversionUtil
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONObject

class SetTargetBGActivity: LogbookBaseActivity() {
    companion object {
        /**
         * Inclusive bounds checked on blur, one pair per unit; setParametersForUnits copies the
         * matching pair into lowerBGLimit and upperBGLimit.
         */
        private const val LOWER_BG_LIMIT_MGDL = 21
        private const val UPPER_BG_LIMIT_MGDL = 549
        private const val LOWER_BG_LIMIT_MMOL = 1.2
        private const val UPPER_BG_LIMIT_MMOL = 30.5
    }

    private lateinit var lowerLimitEdit: EditText
    private lateinit var upperLimitAfterEdit: EditText
    private lateinit var upperLimitBeforeEdit: EditText
    private lateinit var targetRangeNotSet: GarvelinTextView
    private lateinit var targetRangeText: GarvelinTextView

    /**
     * preferences is overwritten in place on save, while originalPreferences is only read as the
     * baseline for comparison and change labels.
     */
    private var preferences: GKPreferences? = null
    private var originalPreferences: GKPreferences? = null

    private var originalLowerLimit: Int = 0
    private var originalUpperLimitAfter: Int = 0
    private var originalUpperLimitBefore: Int = 0

    /**
     * Parsed value of the field that last gained focus; this is what a rejected edit is reset to.
     * The three fields share it, since the listener updates it each time a field gains focus.
     */
    private var currentEditValue: Double = 0.0

    /**
     * Assigned only by setParametersForUnits, so both stay 0.0 when no meter unit is set; no
     * listener is attached in that case.
     */
    private var lowerBGLimit: Double = 0.0
    private var upperBGLimit: Double = 0.0

    private var invalidInputStringResource: Int = 0

    private val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        val editText = v as EditText

        // The number filter is on only while the field has focus, so it limits typing but does not
        // apply when the value is rewritten after blur.
        for (filter in editText.filters) {
            if (filter is NumberInputFilter) {
                filter.setEnabled(hasFocus)
                break
            }
        }

        val text = InputUtility.trimNumber(editText.text.toString())

        // A ParseException gives 0.0, which is below both lower bounds, so unparseable text is
        // reverted with the invalid-input toast.
        var editTextValue = parseEditTextInput(editText)

        if (hasFocus) {
            currentEditValue = editTextValue
            editText.setText(text)
        } else {
            // Out-of-range or overlapping values are reverted to the value held when focus was gained
            if (editTextValue < lowerBGLimit || editTextValue > upperBGLimit) {
                editTextValue = currentEditValue
                val message = invalidInputStringResource
                Toast.makeText(this@SetTargetBGActivity, message, Toast.LENGTH_LONG).show()
            } else if (isBGOverlapping()) {
                editTextValue = currentEditValue
                Toast.makeText(this@SetTargetBGActivity, R.string.bg_overlap_warning, Toast.LENGTH_LONG).show()
            }

            // Precision 1 for mmol/L and 0 for mg/dL, matching the formatting in
            // fillFieldsWithTargetRanges.
            val editTextprecision = if (!isMGDL()) 1 else 0
            setEditText(editText, editTextValue, editTextprecision, getUnits())
        }
    }

    override fun getSkinnableChildren(): MutableList<View> {
        return mutableListOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.set_target_bg_activity)
        readAndApplySkin()

        setUpToolbarTitle(R.string.target_bg_range, isRedesign = isRedesign)

        lowerLimitEdit = findViewById(R.id.lowerLimitEdit)
        targetRangeNotSet = findViewById(R.id.targetRangeNotSet)
        targetRangeText = findViewById(R.id.targetRangeText)
        upperLimitAfterEdit = findViewById(R.id.upperLimitAfterEdit)
        upperLimitBeforeEdit = findViewById(R.id.upperLimitBeforeEdit)

        preferences = AppPreferences.getGKPreferences(this)
        originalPreferences = AppPreferences.getGKPreferences(this)

        val isSynced = hasSyncedMeter()

        // Order matters: bounds come first, then listeners install the NumberInputFilter that
        // setEditText looks for, and only then are the fields filled. Without a unit, the fields
        // cannot take focus and a not-set message replaces the range text.
        if (isSynced) {
            setParametersForUnits()

            lowerLimitEdit.hint = getUnits()
            upperLimitBeforeEdit.hint = getUnits()
            upperLimitAfterEdit.hint = getUnits()

            setUpEditTextListeners(lowerLimitEdit)
            setUpEditTextListeners(upperLimitBeforeEdit)
            setUpEditTextListeners(upperLimitAfterEdit)

            fillFieldsWithTargetRanges()
        } else {
            lowerLimitEdit.isFocusable = false
            lowerLimitEdit.hint = ""
            upperLimitBeforeEdit.isFocusable = false
            upperLimitBeforeEdit.hint = ""
            upperLimitAfterEdit.isFocusable = false
            upperLimitAfterEdit.hint = ""

            targetRangeNotSet.visibility = View.VISIBLE
            targetRangeText.visibility = View.GONE
        }
    }

    /**
     * Saving runs under the same hasSyncedMeter condition as onCreate, so fields that were never
     * filled are never written back.
     */
    override fun onBackPressed() {
        hideSoftKeyboard()
        if (hasSyncedMeter()) {
            lowerLimitEdit.isFocusable = false
            upperLimitAfterEdit.isFocusable = false
            upperLimitBeforeEdit.isFocusable = false
            savePreferenceChanges()
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns false for every item, including home after it has been handled here.
        return false
    }

    /**
     * False when preferences is null or holds any unit other than mg/dL, so every other case uses
     * mmol/L formatting and bounds.
     */
    private fun isMGDL(): Boolean {
        val units = preferences?.meterUnits
        return (units != null && units == BloodGlucoseUnits.MGDL.value)
    }

    private fun hasSyncedMeter(): Boolean {
        return preferences?.meterUnits != BloodGlucoseUnits.NOT_SET.value
    }

    private fun getUnits(): String {
        return if (isMGDL()) getString(R.string.mg_dl) else getString(R.string.mmol)
    }

    /**
     * Missing preferences give 0. setEditText then leaves that field empty, because it writes
     * nothing for 0.0.
     */
    private fun fillFieldsWithTargetRanges() {
        var precision = 0

        originalLowerLimit = preferences?.normalGlucoseMin ?: 0
        originalUpperLimitAfter = preferences?.afterMealNormalGlucoseMax ?: 0
        originalUpperLimitBefore = preferences?.beforeMealNormalGlucoseMax ?: 0

        val lowerLimit: Double
        val upperLimitAfter: Double
        val upperLimitBefore: Double

        if (isMGDL()) {
            lowerLimit = ConversionUtil.internalToMgdl(originalLowerLimit).toDouble()
            upperLimitAfter = ConversionUtil.internalToMgdl(originalUpperLimitAfter).toDouble()
            upperLimitBefore = ConversionUtil.internalToMgdl(originalUpperLimitBefore).toDouble()
        } else {
            lowerLimit = ConversionUtil.internalToMmol(originalLowerLimit)
            upperLimitAfter = ConversionUtil.internalToMmol(originalUpperLimitAfter)
            upperLimitBefore = ConversionUtil.internalToMmol(originalUpperLimitBefore)
            precision = 1
        }
        setEditText(lowerLimitEdit, lowerLimit, precision, getUnits())
        setEditText(upperLimitAfterEdit, upperLimitAfter, precision, getUnits())
        setEditText(upperLimitBeforeEdit, upperLimitBefore, precision, getUnits())
    }

    private fun setParametersForUnits() {
        if (isMGDL()) {
            invalidInputStringResource = R.string.bg_invalid_input_mgdl
            lowerBGLimit = LOWER_BG_LIMIT_MGDL.toDouble()
            upperBGLimit = UPPER_BG_LIMIT_MGDL.toDouble()
        } else {
            invalidInputStringResource = R.string.bg_invalid_input_mmol
            lowerBGLimit = LOWER_BG_LIMIT_MMOL
            upperBGLimit = UPPER_BG_LIMIT_MMOL
        }
    }

    /**
     * setFilters replaces any existing filters with the unit-specific NumberInputFilter. The focus
     * listener and setEditText both find it by type.
     */
    private fun setUpEditTextListeners(editText: EditText?) {
        val numberInputFilter = if (isMGDL()) {
            NumberInputFilter(3, 0)
        } else {
            NumberInputFilter(2, 1)
        }

        editText?.addTextChangedListener(SwitchDecimalTextWatcher(editText))
        editText?.setFilters(arrayOf<InputFilter>(numberInputFilter))
        editText?.setOnFocusChangeListener(onFocusChangeListener)
    }

    /**
     * Writes the value formatted to the given precision. If the field is unfocused and desc is
     * non-empty, it adds a space and desc. A value of 0.0 gives an empty field. The filter is
     * switched off during setText and switched back on only if setEnabled(false) reported it had
     * been enabled.
     */
    private fun setEditText(editText: EditText, value: Double, precision: Int, desc: String) {
        var filter: NumberInputFilter? = null
        for (f in editText.filters) {
            if (f is NumberInputFilter) {
                filter = f
                break
            }
        }

        val numberFormatWasEnabled = filter?.setEnabled(false) ?: false

        var text = ""
        if (value != 0.0) {
            text = InputUtility.formatNumber(value, precision)
            if (desc.isNotEmpty() && !editText.hasFocus()) {
                text += " $desc"
            }
        }
        editText.setText(text)

        if (filter != null && numberFormatWasEnabled) {
            filter.setEnabled(true)
        }
    }

    /**
     * Parses the displayed text and converts it to the internal unit, using the unit currently set
     * in preferences. Unparseable text converts from 0.0.
     */
    private fun getInternalForUnits(editText: EditText): Int {
        val editTextNumber = parseEditTextInput(editText)
        return if (isMGDL()) {
            ConversionUtil.mgdlToInternal(editTextNumber)
        } else {
            ConversionUtil.mmolToInternal(editTextNumber)
        }
    }

    /**
     * Failures are logged and mapped to 0.0. Callers treat that as an out-of-range value (focus
     * listener) or save it as converted (getInternalForUnits).
     */
    private fun parseEditTextInput(editText: EditText): Double {
        return try {
            InputUtility.getEditTextDouble(editText)
        } catch (e: ParseException) {
            logger.e("Error parsing field [${editText.text}]", e)
            0.0
        }
    }

    /**
     * All three limits are written back even if only one changed. Whether to persist is decided
     * afterwards by comparing with the baseline.
     */
    private fun savePreferenceChanges() {
        if (preferences != null) {
            preferences!!.normalGlucoseMin = getInternalForUnits(lowerLimitEdit)
            preferences!!.afterMealNormalGlucoseMax = getInternalForUnits(upperLimitAfterEdit)
            preferences!!.beforeMealNormalGlucoseMax = getInternalForUnits(upperLimitBeforeEdit)
        }

        // Elvis binds tighter than !=, so a null baseline yields 1 and counts as a change, which
        // triggers a save with server sync.
        if (originalPreferences?.compareTo(preferences) ?: 1 != 0) {
            AppPreferences.setGKPreferencesAndServerSync(this, preferences)

            val data = JSONObject()
            val changedFields = createFieldsChangedList(originalPreferences)
            val jsonArray = JSONArray(changedFields)
        }
    }

    private fun hideSoftKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(lowerLimitEdit.windowToken, 0)
    }

    /**
     * Valid ordering is lower ≤ fasting upper ≤ non-fasting upper, with equal values allowed. For
     * example, 70, 130, 180 passes, but 70, 190, 180 is overlapping.
     */
    private fun isBGOverlapping(): Boolean {
        val lower = parseEditTextInput(lowerLimitEdit)
        val before = parseEditTextInput(upperLimitBeforeEdit)
        val after = parseEditTextInput(upperLimitAfterEdit)

        return lower > before || before > after
    }

    /**
     * Compares each limit with the given baseline and adds one label per differing field, in the
     * order lower, fasting, non-fasting. The list is empty when nothing differs.
     */
    private fun createFieldsChangedList(originalPreferences: GKPreferences?): ArrayList<String> {
        val changedFields = arrayListOf<String>()
        if (this.preferences?.normalGlucoseMin != originalPreferences?.normalGlucoseMin) {
            changedFields.add("Lower Limit")
        }
        if (this.preferences?.beforeMealNormalGlucoseMax != originalPreferences?.beforeMealNormalGlucoseMax) {
            changedFields.add("Upper Limit (Fasting)")
        }
        if (this.preferences?.afterMealNormalGlucoseMax != originalPreferences?.afterMealNormalGlucoseMax) {
            changedFields.add("Upper Limit (Not Fasting)")
        }
        return changedFields
    }
}
