/*
 * Shows one medication or insulin entry for confirmation and editing, then hands the result back
 * to the host activity. newInstance packs the entry, type and mode into a Bundle. onCreateView
 * reads them through getExtras, binds and wires the views, and decides which name, type, divider
 * and delete controls appear for each mode and for insulin versus other medication. The host calls
 * save, which validates the fields, may stop on a MIDS even-dose warning when editing, and builds
 * or updates the GKMedication in createMedication before returning it as the activity result. The
 * shared flags mManualEntry and customMedication decide whether the name and type come from the
 * edit fields or from the stored entry.
 */
package com.garvelin.logbook.fragment.event

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.models.MedicationConstants.InsulinType
import com.garvelin.data.models.MedicationConstants.MedicationType
import com.garvelin.i18n.InputUtility
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.adapter.RegimenSelectionAdapter
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.mids.core.MidsDialogManager
import com.garvelin.mids.core.MidsManager
import com.garvelin.util.Logging
import com.garvelin.util.StringUtility
import java.sql.SQLException
import java.util.Date

/**
 * Overrides the BaseEventFragment hooks for saving, the title, field validation and the save icon.
 * Every lateinit view below is bound in getViews, so none of them may be read before onCreateView
 * has run.
 */
class ConfirmMedicationInsulinFragment : BaseEventFragment() {

    /**
     * Set only by the name field's watcher. That watcher is attached after the initial name text
     * is filled in, so prefilled text does not count. Once true it stays true, and from then on
     * the name, type and insulin type are read from the edit fields.
     */
    private var mManualEntry: Boolean = false
    private lateinit var mMedicationNameTextView: GarvelinTextView
    private lateinit var mMedicationGenericTextView: GarvelinTextView
    private lateinit var mDeleteView: View
    private lateinit var mDeleteMedicationTextView: GarvelinTextView
    private lateinit var mInsulinTypeTextView: GarvelinTextView
    private lateinit var mInsulinNameSection: LinearLayout
    private lateinit var mMedicationTypeEditText: EditTextWithTitleField
    private lateinit var mMedicationTypeContainer: LinearLayout
    /**
     * Loaded by guid from the database, or taken from the parcelled argument when that lookup
     * finds nothing. createMedication replaces it with a new instance when it is null or its type
     * has changed.
     */
    private var mMedication: GKMedication? = null
    private lateinit var mMode: EventConfirmationActivity.Mode
    private lateinit var mMedicationNameEditText: EditTextWithTitleField
    private lateinit var mMedicationQuantityEditText: EditTextWithTitleField
    private lateinit var mActivity : AppCompatActivity
    private lateinit var mDivider: View
    /**
     * Fixed in onCreateView from the stored entry's manual-text flag. Like mManualEntry, it makes
     * the name and type lookups use the edit fields.
     */
    private var customMedication : Boolean = false
    /**
     * True when the medicationType argument is INSULIN. It switches hints, units, the input
     * filter, the picker and the error texts.
     */
    private var isInsulin : Boolean = false
    /**
     * Reset at the start of every save. It is true only when the last save was stopped by the
     * even-dose dialog, and it can be read from outside the class.
     */
    var isMidsWarningShown: Boolean = false
        private set

    /**
     * Used by the save-error dialog in createMedication. It ends the activity with RESULT_CANCELED
     * and an empty Intent, so the caller gets no medication back.
     */
    private val createErrorDialogListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { _, _ ->
            val result = Intent()
            activity?.setResult(Activity.RESULT_CANCELED, result)
            activity?.finish()
        }

    /**
     * The order matters here. getExtras must run first because customMedication and every later
     * branch read mMedication, mMode and isInsulin. getViews must run before setUpListeners and
     * setUpViews because both touch the lateinit views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_confirm_medication_insulin, container, false)
        logger = Logging.getLoggerForThisClass()
        getExtras()
        mActivity = activity as AppCompatActivity
        customMedication = (mMedication?.manuallyEnteredText == true)
        getViews(view)
        setUpListeners()
        setUpViews()

        // In CREATE the name is typed and the type field is shown. Insulin starts with an empty
        // type and the regimen hint. Other medication shows the label for its stored type.
        if (mMode == EventConfirmationActivity.Mode.CREATE) {
            mInsulinNameSection.visibility = View.GONE
            mMedicationNameEditText.visibility = View.VISIBLE
            mMedicationTypeContainer.visibility = View.VISIBLE
            // The type field does not take typing. Its value comes from the picker that the click
            // listener in setUpListeners opens.
            mMedicationTypeEditText.setEditTextFocusable(false)
            if (isInsulin) {
                mMedicationTypeEditText.setText("")
                mMedicationTypeEditText.setHint(R.string.regimen)
            } else {
                mMedicationTypeEditText.setText(
                        getMedicationFromType(mMedication!!.type))
            }
        } else if (mMode == EventConfirmationActivity.Mode.ADD) {
            // In ADD the fixed name section is shown instead of the name field. Only non-insulin
            // entries show a type, and it is disabled.
            mInsulinNameSection.visibility = View.VISIBLE
            mMedicationNameEditText.visibility = View.GONE
            mMedicationTypeContainer.visibility = View.GONE
            mMedicationTypeEditText.setEditTextFocusable(false)
            if (!isInsulin) {
                mMedicationTypeContainer.visibility = View.VISIBLE
                mMedicationTypeEditText.setText(
                        getMedicationFromType(mMedication!!.type))
                mMedicationTypeEditText.isEnabled = false
            }
        } else {
            // In EDIT and any other mode the type field starts from the stored type. For insulin,
            // the type row shows only when the entry was entered by hand.
            mMedicationTypeEditText.setEditTextFocusable(false)
            mMedicationTypeEditText.setText(
                    getMedicationFromType(mMedication!!.type))
            if(isInsulin){
                mMedicationTypeContainer.visibility = if (mMedication!!.manuallyEnteredText) View.VISIBLE else View.GONE
                mMedicationTypeEditText.setHint(R.string.regimen)
            }else{
                mMedicationTypeContainer.visibility = View.VISIBLE
            }
            // For a hand-entered entry the name becomes an editable field. The type stays editable
            // only for insulin.
            if(customMedication) {
               mInsulinNameSection.visibility = View.GONE
                mMedicationNameEditText.visibility = View.VISIBLE
                mMedicationNameEditText.isEnabled = customMedication
                mMedicationTypeEditText.isEnabled = isInsulin
            } else {
                if(!isInsulin) {
                    mMedicationTypeEditText.setText(
                            getMedicationFromType(mMedication!!.type))
                    mMedicationTypeEditText.isEnabled = false
                } else {
                    mInsulinNameSection.visibility = View.VISIBLE
                    mMedicationNameEditText.visibility = View.GONE
                }
            }
            // Entries that came from a pen or meter get no delete row. The click starts the delete
            // task and then finishes the activity straight away without setting a result code.
            if (!isMedicationFromDevice) {
                mDeleteMedicationTextView.setText(if (isInsulin) R.string.delete_insulin else R.string.delete_medication)
                mDeleteView.visibility = View.VISIBLE
                mDeleteView.setOnClickListener {
                    val deleteEventTask = DeleteEventTask(requireContext(), databaseHelper, mMedication!!)
                    deleteEventTask.execute()
                    mActivity.finish()
                }
            }
        }

        // The divider follows the name section except in two cases. In ADD for non-insulin it is
        // GONE. In EDIT without manual entry it is also GONE. For example, CREATE hides the name
        // section above, so the divider is hidden too, while ADD for insulin shows both.
        mDivider.visibility = if (mMode == EventConfirmationActivity.Mode.ADD && !isInsulin) View.GONE else if (mMode != EventConfirmationActivity.Mode.EDIT || mManualEntry) mInsulinNameSection.visibility else View.GONE

        // ADD shows the plain stored name. EDIT and other non-CREATE modes superscript the given
        // character inside the name, and put the result in the edit field for a hand-entered entry
        // or in the text view otherwise.
        if (mMode == EventConfirmationActivity.Mode.ADD) {
            mMedicationNameTextView.setText(mMedication?.name)
        } else if (mMode != EventConfirmationActivity.Mode.CREATE) {
            val nameString = StringUtility.makeSectionOfTextSuperscript(
                    mMedication?.name,
                    "\u00ae"
            )
            if (customMedication) {
                mMedicationNameEditText.setText(nameString)
            } else {
                mMedicationNameTextView.text = nameString
            }
        }

        // The type label shows only for a GKInsulin whose insulinType is set. A null type hides
        // the label. A set type outside the three handled cases leaves the label visible but
        // empty.
        if (mMedication != null && mMedication is GKInsulin && (mMedication as GKInsulin?)!!.insulinType != null) {
            when ((mMedication as GKInsulin?)!!.insulinType) {
                InsulinType.BASAL -> mInsulinTypeTextView.text = getString(R.string.basal)
                InsulinType.BOLUS -> mInsulinTypeTextView.text = getString(R.string.bolus)
                InsulinType.PREMIXED -> mInsulinTypeTextView.text = getString(R.string.premixed)
                else -> mInsulinTypeTextView.text = ""
            }
        } else {
            mInsulinTypeTextView.visibility = View.GONE
        }
        // The generic name decides the height of the name section. With no name but a generic, the
        // generic becomes the name, the height is 48 dp and the generic line is hidden. With a
        // generic that differs from the name, the generic line is shown at 80 dp. Otherwise the
        // height is 56 dp and the generic line is hidden.
        if (mMedication != null
            && mMedication!!.medicationReference != null
        ) {
            if (mMedication!!.name == null && mMedication!!.medicationReference?.generic != null
            ) {
                mMedicationNameEditText.setText(mMedication!!.medicationReference.generic)
                mMedicationNameTextView.text = mMedication!!.medicationReference.generic
                mInsulinNameSection.layoutParams = getParams(mInsulinNameSection, 48)
                mMedicationGenericTextView.visibility = View.GONE
            } else if (mMedication!!.medicationReference?.generic != null &&
                mMedication!!.medicationReference?.generic != mMedication!!.name
            ) {
                mMedicationGenericTextView.text = mMedication!!.medicationReference.generic

                mInsulinNameSection.layoutParams = getParams(mInsulinNameSection, 80)
                mMedicationGenericTextView.visibility = View.VISIBLE
            } else {
                mInsulinNameSection.layoutParams = getParams(mInsulinNameSection, 56)
                mMedicationGenericTextView.visibility = View.GONE
            }
        }
        // A null or zero value leaves the field empty so that its hint shows. Any other value is
        // formatted by InputUtility after converting it to Float.
        var valueToDisplay: String? = ""
        val value = mMedication?.value
        if (value != null && value != 0.0) {
            valueToDisplay =
                InputUtility.formatNumberTwoDecimalOptionalWithoutThousandsSeparator(value.toFloat(),)
        }
        mMedicationQuantityEditText.setText(valueToDisplay)
        // This watcher is added after the name field is prefilled. Only later edits set
        // mManualEntry, and every edit refreshes the save icon.
        mMedicationNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                mManualEntry = true
            }

            override fun afterTextChanged(editable: Editable) {
                addEventActions.onUpdateSaveIcon()
            }
        })
        // Picker choices land in the type field through setText, so this watcher is what refreshes
        // the save icon after a type is selected.
        mMedicationTypeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                addEventActions.onUpdateSaveIcon()
            }
        })
        // ADD opens with focus on the quantity field and asks the window to show the soft
        // keyboard.
        if (mMode == EventConfirmationActivity.Mode.ADD) {
            mMedicationQuantityEditText.requestFocus()
            mActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        // A device entry opened for editing becomes read-only, and the host activity also locks
        // its date and time.
        if (mMode == EventConfirmationActivity.Mode.EDIT
            && isMedicationFromDevice
        ) {
            mMedicationNameEditText.isEnabled = false
            mMedicationQuantityEditText.isEnabled = false
            mMedicationTypeEditText.isEnabled = false
            (mActivity as EventConfirmationActivity).enableDateTimeChange(false)
        }
        return view
    }

    /**
     * The database copy found by guid wins over the parcelled one. The parcel is used only when
     * the guid finds no row. The mode and medicationType arguments are expected to be present,
     * since both are cast straight to their types.
     */
    private fun getExtras() {
        val intent = arguments
        mMedication = databaseHelper.getMedicationByGuid(intent?.getString("event_guid"))
        if (mMedication == null) {
            mMedication = intent?.getParcelable("event")
        }

        mMode = intent?.getSerializable("mode") as EventConfirmationActivity.Mode

        isInsulin = intent.getSerializable("medicationType") as MedicationConstants.MedicationType ==  MedicationConstants.MedicationType.INSULIN
    }

    /**
     * Changes and returns the view's own RelativeLayout params, so the parent of the view must be
     * a RelativeLayout. The height in dp is converted to pixels, so 56 at a density of 2.0 gives
     * 112 px.
     */
    private fun getParams(textView: View, height: Int): RelativeLayout.LayoutParams {
        val params = textView.layoutParams as RelativeLayout.LayoutParams
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, height.toFloat(),
            resources.displayMetrics
        ).toInt()
        return params
    }

    /**
     * Field errors stop the save before anything else runs. Only EDIT runs the MIDS check. When
     * its dialog is shown, nothing is saved and the activity stays open. date must not be null
     * once the save goes ahead.
     */
    override fun save(date: Date?){
        if (displayRequiredFieldError()) return
        isMidsWarningShown = false
        // 205 is returned for an edited entry, 204 for a new one
        var resultCode = if (mMode == EventConfirmationActivity.Mode.EDIT) {
            isMidsWarningShown = checkAndShowWarningForMidsEvenDosedInsulin()
            205
        } else {
            204
        }

        if (!isMidsWarningShown) {
            if (createMedication(date!!)) {
                val result = Intent()
                result.putExtra("medication", mMedication)
                // The quantity is parsed again from the field, so it matches the value just
                // written into mMedication.
                result.putExtra("insulin_value", quantityValue)
                if (resultCode == 205) {
                    // Holds the MIDS message resource for this dose, or -1 when there is none.
                    result.putExtra("insulin_outside_safe_range", savingInsulinOutsideRangeRes)
                }
                result.putExtra("new_time", date)
                activity?.setResult(resultCode, result)
                activity?.finish()
            }
        }
    }

    /**
     * Returns true and shows a dialog only when all four conditions hold: there is an active plan,
     * the plan allows only even doses, the name matches the plan insulin, and the quantity is odd.
     * For example, 5.0 % 2 is 1.0 and shows the dialog, 4.0 gives 0.0 and passes, and 4.5 gives
     * 0.5 and also shows it.
     */
    private fun checkAndShowWarningForMidsEvenDosedInsulin(): Boolean {
        val midsManager = MidsManager.sharedInstance()
        if (midsManager.state.hasActivePlan()) {
            val activeTreatmentPlan = midsManager.treatmentPlan
            if (activeTreatmentPlan?.isOnlyEvenDosedInsulin == true &&
                    MidsManager.sharedInstance().isEqualToMidsInsulin(medicationName) &&
                    quantityValue % 2 != 0.0) {
                MidsDialogManager.getAlertDialogForOnlyEvenDosedInsulin(mActivity).show()
                return true
            }
        }

        return false
    }

    /**
     * Returns true once the entry is built. Only EDIT writes it to the database. In other modes
     * the caller receives it through the result Intent. An SQLException logs the error, shows a
     * dialog that cancels the activity, and returns false.
     */
    private fun createMedication(date: Date): Boolean {
        var created = false
        try {
            val medicationName = medicationName
            val medicationType = medicationType
            val quantity = quantityValue
            val units = getUnits()

            // The type counts as changed when the stored type constant differs from the one
            // derived from the current fields, for example a stored oral entry whose field now
            // reads Injectable.
            val typeChanged = (mMedication != null && mMedication?.type != medicationType)

            if (mMedication != null && !typeChanged) {
                mMedication?.name = medicationName
                mMedication?.units = units
                mMedication?.value = quantity
                // An insulin type that is already stored is kept unless the entry is hand-entered.
                // insulinType returns null in all other cases anyway.
                if (mMedication is GKInsulin) {
                    if ((mMedication as GKInsulin?)!!.insulinType == null ||
                            mMedication != null &&
                            mMedication!!.manuallyEnteredText) {
                        (mMedication as GKInsulin?)!!.insulinType = insulinType
                    }
                }
            } else {
                // Once the type has changed, the old record is marked for deletion if it has a
                // guid, and a fresh instance replaces it. An entry with no guid is simply dropped.
                if (typeChanged) mMedication?.let {
                    if (!it.guid.isNullOrEmpty()) {
                        databaseHelper.markForDeletion(context, mMedication)
                    }
                }

                // The type constant is compared ignoring case. Insulin is built with its insulin
                // type, and all other medication with its type constant.
                mMedication = if (medicationType.equals(MedicationType.INSULIN.typeConstant, ignoreCase = true)) {
                    GKMedication.newInstance(medicationName, quantity, units, insulinType)
                } else {
                    GKMedication.newInstance(medicationName, quantity, units, medicationType)
                }
            }

            // The manual flag is stored, so a later edit of this entry starts with
            // customMedication set.
            mMedication?.manuallyEnteredText = (mManualEntry || customMedication)
            mMedication?.timestampGMT = date
            mMedication?.setSyncTimestampToNow(context, AppPreferences.getServerOffset(context))

            if (mMode == EventConfirmationActivity.Mode.EDIT) {
                databaseHelper.createOrUpdate(context, mMedication)
            }
            created = true
        } catch (e: SQLException) {
            logger.e("Error creating GKMedication in database", e)
            DialogUtility.showErrorDialog(context, R.string.event_save_error_title, R.string.medication_save_error, createErrorDialogListener)
        }
        return created
    }

    /**
     * The title resource depends only on isInsulin.
     */
    override fun getTitle(): String {
        return getString(if(isInsulin) R.string.insulin else R.string.medication)
    }

    override fun updateSaveIcon() {
        addEventActions.onUpdateSaveIcon()
    }

    /**
     * Returns 1 when the quantity is above zero and both the name and the type count as present,
     * and 0 otherwise. For example, a blank or "0" quantity parses to 0.0 and gives 0.
     */
    override fun getNumberOfSelectedItems(): Int {
        val selected = 1

        val quantityValue = quantityValue

        return if (quantityValue > 0 && isNamePresent && isInsulinTypePresent) selected else 0
    }

    /**
     * Only typed entries are checked. Their type text must be non-empty and must not equal the
     * localized insulin label, compared ignoring case. Entries that are not typed always pass.
     */
    private val isInsulinTypePresent: Boolean
        get() {
            if (mManualEntry || customMedication) {
                val type = mMedicationTypeEditText.text.toString()
                if (type.isNotEmpty() &&
                    !type.equals(getString(R.string.insulin), ignoreCase = true)) {
                    return true
                }
            } else {
                return true
            }
            return false
        }

    /**
     * All three fields are checked every time, and each one either gets an error or has its old
     * error cleared. The result is true if any check failed. The quantity has its decimal
     * separator turned into a period before the float check.
     */
    override fun displayRequiredFieldError(): Boolean {

        var error = isInvalidFloatFieldEntry(
            InputUtility.replaceDecimalSeparatorWithPeriod(
                mMedicationQuantityEditText.text.toString())
        )
        if (error) {
            mMedicationQuantityEditText.setError(if(isInsulin) getString(R.string.units_required) else getString(R.string.dose_required))
        } else {
            mMedicationQuantityEditText.setError(null)
        }

        // The name is required only while the name field is visible, which depends on the mode
        // branches in onCreateView.
        if (mMedicationNameEditText.visibility == View.VISIBLE && mMedicationNameEditText.text.isEmpty()) {
            mMedicationNameEditText.setError(if(isInsulin) getString(R.string.insulin_name_required) else getString(R.string.medication_name_required))
            error = true
        } else {
            mMedicationNameEditText.setError(null)
        }
        // This is the same rule as isInsulinTypePresent, but it applies only while the type row is
        // visible: an empty value or the plain insulin label counts as missing.
        if (mMedicationTypeContainer.visibility == View.VISIBLE && (mMedicationTypeEditText.text.isEmpty() || mMedicationTypeEditText.text.toString().equals(getString(R.string.insulin),true))) {
            mMedicationTypeEditText.setError(if(isInsulin) getString(R.string.select_regimen) else getString(R.string.medication_type_required))
            error = true
        } else {
            mMedicationTypeEditText.setError(null)
        }
        return error
    }

    /**
     * Sets a numeric keyboard with a decimal point and a Done action. The hints follow isInsulin.
     */
    private fun setUpViews() {
        mMedicationQuantityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE)
        mMedicationQuantityEditText.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
        mMedicationNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE)
        mMedicationQuantityEditText.setHint(if(isInsulin) R.string.units_capitalized else R.string.mg)
        mMedicationNameEditText.setHint(if(isInsulin) R.string.insulin else R.string.medication)
    }

    private fun getViews(view: View) {
        mMedicationNameTextView = view.findViewById(R.id.medication_name_text_view)
        mMedicationGenericTextView = view.findViewById(R.id.medication_generic_text_view)
        mInsulinTypeTextView = view.findViewById(R.id.insulinTypeText)
        mMedicationNameEditText = view.findViewById(R.id.medication_name_edit_text)
        mMedicationQuantityEditText = view.findViewById(R.id.edit_text_units)
        mInsulinNameSection = view.findViewById(R.id.insulin_name_section)
        mMedicationTypeContainer = view.findViewById(R.id.medication_type_container)
        mMedicationTypeEditText = view.findViewById(R.id.medication_type_text)
        mDeleteView = view.findViewById(R.id.linear_layout_delete_medication)
        mDeleteMedicationTextView = view.findViewById(R.id.textview_delete_medication)
        mDivider = view.findViewById(R.id.medication_divider)
    }

    private val isNamePresent: Boolean
        get() {
            if (mManualEntry || customMedication) {
                val text: String = mMedicationNameEditText.text.toString()
                return text.isNotEmpty()
            }
            return true
        }

    private fun getUnits(): String {
        return if(isInsulin) "units" else "mg"
    }

    /**
     * The quantity field gets a NumberInputFilter whose first argument is 3 for insulin and 4
     * otherwise. It also gets a suffix adder on focus change and two watchers: one refreshes the
     * save icon and one handles decimal-separator switching.
     */
    private fun setUpListeners() {
        val numberFilter = InputUtility.NumberInputFilter(if(isInsulin) 3 else 4, 2)
        mMedicationQuantityEditText.setFilters(numberFilter)
        mMedicationQuantityEditText.onFocusChangeListener = InputUtility.NumberInputSuffixAdder(requireContext(), "")
        mMedicationQuantityEditText.addTextChangedListener(QuantityTextWatcher())
        mMedicationQuantityEditText.addTextChangedListener(SwitchDecimalTextWatcher(mMedicationQuantityEditText.getEditText()))

        // The Done action clears focus and consumes the event by returning true.
        mMedicationQuantityEditText.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
            mMedicationQuantityEditText.clearFocus()
            true
        }

        mMedicationTypeEditText.setOnClickListener {
            if (isInsulin) {
                displayInsulinTypePicker()
            } else {
                displayMedicationTypePicker()
            }
        }
    }

    /**
     * Left empty; the fragment takes no action on this callback.
     */
    override fun exitFromSearchMode() {}

    /**
     * Returns null unless the entry is typed and the type field has text. In that case the text is
     * parsed by InsulinType.getFromString.
     */
    private val insulinType: InsulinType?
        get() {
            if (mManualEntry || customMedication) {
                val text: String = mMedicationTypeEditText.text.toString()
                if (!text.isEmpty()) {
                    return InsulinType.getFromString(text)
                }
            }
            return null
        }

    /**
     * EDIT and CREATE derive the type from the fields. Insulin is always INSULIN, and other
     * medication is mapped from the type label. ADD and any other mode keep the stored type.
     */
    private val medicationType: String
        get() {
            if (mMode == EventConfirmationActivity.Mode.EDIT || mMode == EventConfirmationActivity.Mode.CREATE) {
                return if(isInsulin) {
                    MedicationConstants.MedicationType.INSULIN.typeConstant
                }else {
                    getMedicationFromString(mMedicationTypeEditText.text.toString()).typeConstant
                }
            } else {
                return mMedication!!.type
            }
        }

    /**
     * Compares the text with the localized labels exactly. Any text that does not match, including
     * empty text, becomes OTHER.
     */
    private fun getMedicationFromString(type: String?): MedicationType {
        return if (type == getString(R.string.oral)) {
            MedicationType.ORAL
        } else if (type == getString(R.string.injectable)) {
            MedicationType.INJECTABLE
        } else {
            MedicationType.OTHER
        }
    }

    /**
     * This is the reverse mapping, from a stored type constant to the field text. Insulin shows
     * the insulin type's own constant rather than a localized label, or empty when none is set. An
     * unknown constant falls back to the oral label.
     */
    private fun getMedicationFromType(type: String): String {
        return when (type) {
            "OralMedication" -> getString(R.string.oral)
            "InjectableMedication" -> getString(R.string.injectable)
            "Insulin" -> (mMedication as GKInsulin?)?.insulinType?.typeConstant
                ?:""
            "OtherMedication" -> getString(R.string.other)
            else -> getString(R.string.oral)
        }
    }

    /**
     * Picker indices 0 to 2 line up with displayedValues. OK writes the chosen label into the type
     * field, and Cancel leaves it unchanged.
     */
    private fun displayMedicationTypePicker() {
        val inflater = mActivity.getLayoutInflater()
        val view = inflater.inflate(R.layout.medication_type_picker_dialog, null)
        val picker = view.findViewById<NumberPicker>(R.id.medication_type_picker)
        val displayedValues = arrayOf<String>(getString(R.string.oral), getString(R.string.injectable), getString(R.string.other))
        picker.minValue = 0
        picker.maxValue = 2
        picker.displayedValues = displayedValues
        AlertDialog.Builder(mActivity, com.garvelin.logbook.R.style.AppCompatAlertDialogStyle)
            .setView(view).setPositiveButton(
            com.garvelin.logbook.R.string.ok
        ) { _, _ -> mMedicationTypeEditText.setText(displayedValues[picker.value]) }.setNegativeButton(
            com.garvelin.logbook.R.string.cancel,
            null
        ).show()
    }

    /**
     * Parses the field after swapping the decimal separator for a period, so "2,5" gives 2.5.
     * Empty or unparsable text, or a read before the view is bound, is logged and returns 0.0.
     */
    private val quantityValue: Double
        get() {
            try {
                return InputUtility.replaceDecimalSeparatorWithPeriod(mMedicationQuantityEditText.text.toString()).toDouble()
            } catch (e: UninitializedPropertyAccessException) {
                logger.e("Trying to access the quantity before the edit text is set up, returning 0...")
            } catch (e: NumberFormatException) {
                logger.e("Error parsing medication field [" + mMedicationQuantityEditText.text + "]", e)
            }

            return 0.0
        }

    /**
     * Uses the stored name unless the entry is hand-entered or the user has typed in the name
     * field.
     */
    private val medicationName: String
        get() {
            return if (mMedication != null && !customMedication && !mManualEntry)
                mMedication!!.name
            else
                mMedicationNameEditText.text.toString()
        }

    /**
     * title is a one-element array so that the adapter callback can change the selection the OK
     * lambda reads. OK starts disabled while the field is empty, and becomes enabled only while a
     * selected regimen is reported.
     */
    private fun displayInsulinTypePicker() {
        val inflater = mActivity.getLayoutInflater()
        val view = inflater.inflate(R.layout.insulin_type_picker_dialog, null)
        val listView = view.findViewById<ListView>(R.id.insulinTypeList)
        val title = arrayOf<String>(mMedicationTypeEditText.text.toString())
        val alertDialog = AlertDialog.Builder(mActivity, com.garvelin.logbook.R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setPositiveButton(
                        com.garvelin.logbook.R.string.ok
                ) { _, _ -> mMedicationTypeEditText.setText(title[0]) }.setNegativeButton(
                        com.garvelin.logbook.R.string.cancel,
                        null
                ).show()
        // The dialog's buttons exist only after show(), which is why this lookup comes after the
        // builder call.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = mMedicationTypeEditText.text.isNotEmpty()

        // The adapter receives the current field text. Each selection callback updates both the OK
        // state and the title that OK will write.
        listView.adapter =  RegimenSelectionAdapter( mActivity, mMedicationTypeEditText.text.toString(), object : RegimenSelectionAdapter.RegimenSelected {
            override fun onRegimenSelected(regimen: RegimenSelectionAdapter.Regimen) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = regimen.isSelected
                title[0] = regimen.title
            }
        })
    }

    /**
     * Left empty; the fragment takes no action on these callbacks.
     */
    override fun updateListPadding(listPadding: Int) {}
    override fun updateSearchBar() {}

    /**
     * An insulin entry comes from a device if it has a non-empty pen guid or a meter. Other
     * medication comes from a device only if it has a meter.
     */
    private val isMedicationFromDevice: Boolean
        get() {
            if (mMedication is GKInsulin) {
                if (mMedication != null && mMedication!!.insulinPenGuid != null &&
                    mMedication!!.insulinPenGuid.length > 0) {
                    return true
                }
                return mMedication?.meter != null
            } else if (mMedication?.meter != null) {
                return true
            }

            return false
        }

    /**
     * Returns -1 in each of these cases: the entry is not insulin, there is no active plan, the
     * name is not the plan insulin, the dose is within range, or the manager gives 0 for the
     * message.
     */
    private val savingInsulinOutsideRangeRes: Int
        get() {
            val midsManager = MidsManager.sharedInstance()
            if (isInsulin &&
                midsManager.state.hasActivePlan() &&
                midsManager.isEqualToMidsInsulin(medicationName) &&
                midsManager.isOutsideSafeRangeOrAboveMax(quantityValue)) {
                val messageRes: Int = midsManager.doseOutsideRangeMessage(quantityValue)
                if (messageRes != 0) return messageRes
            }

            return -1
        }

    /**
     * Refreshes the save icon after every change to the quantity, so the selected-item count
     * follows the typed value.
     */
    private inner class QuantityTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun afterTextChanged(editable: Editable) {
            addEventActions.onUpdateSaveIcon()
        }
    }

    companion object {
        @JvmField
        val IS_PI_DIALOG_FRAGMENT = "isiPiDialogFragment"

        /**
         * The keys must match the ones getExtras reads. The guid is stored separately so that the
         * fragment can reload the database copy, and the parcelled entry is used when that lookup
         * finds nothing.
         */
        @JvmStatic
        fun newInstance(medicationType: MedicationType?,
                        medication: GKMedication,
                        mode: EventConfirmationActivity.Mode?
        ): ConfirmMedicationInsulinFragment {

            val arguments = Bundle()
            arguments.putSerializable("medicationType", medicationType)
            arguments.putSerializable("mode", mode)
            arguments.putParcelable("event", medication)
            arguments.putString("event_guid", medication.guid)

            val fragment = ConfirmMedicationInsulinFragment()
            fragment.arguments = arguments

            return fragment
        }
    }
}
