/*
 * Fills one reusable history list row with whichever kind of entry it shows: a glucose reading,
 * food, insulin or other medication, bolus, ketone, insulin pen alarm or biometric measurement.
 * bindToView looks up every child view once and stores the holder as the row's tag. Each bind
 * method then calls resetVisibility with its own section, which hides all the others, and writes
 * text, icons, time and chevron into that section. bindBolus chains the insulin and carb binds and
 * then decides again which sections stay visible. Because the holder is reused across rows,
 * bindToView must run before any bind, and historyItemFeatureFlag must be set before
 * bindInsulinView reads it.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.garvelin.config.FeatureFlag
import com.garvelin.data.gkmodels.GKCarbEntry
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKInsulin.PrimedStatus
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.models.MedicationConstants.InsulinType
import com.garvelin.data.util.isPrimeDetectionAllowed
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.i18n.considerRtl
import com.garvelin.i18n.geUnitDisplayText
import com.garvelin.i18n.getStringForWeight
import com.garvelin.i18n.shortText
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.AdapterUtility
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.library.utilities.getDevice
import com.garvelin.library.utilities.getSyncDeviceType
import com.garvelin.library.utilities.isEdited
import com.garvelin.library.utilities.isIncomplete
import com.garvelin.library.utilities.showUnknownMedicationName
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.HistoryRowTimeView
import com.garvelin.logbook.utility.InsulinPenHelper
import com.garvelin.logbook.viewmodel.redesign.DetailedMealTagActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.ConversionUtil
import com.garvelin.util.Logging
import com.garvelin.util.TimeUtil
import com.squareup.picasso.Picasso
import app.preferences.AppPreferences
import java.util.Date
import java.util.Locale

/**
 * Every view field is nullable and is written only through safe calls, so a layout that lacks an
 * id just skips that part of a bind instead of failing.
 */
class HistoryViewHolder {
    var bgText: GarvelinTextView? = null
    var hiLoText: GarvelinTextView? = null
    var foodText: GarvelinTextView? = null
    var medicationIcon: ImageView? = null
    var medicationText: GarvelinTextView? = null
    var genericText: GarvelinTextView? = null
    var medicationUnitsText: GarvelinTextView? = null
    var medicationTimeView: HistoryRowTimeView? = null

    // Exercise start
    var exerciseLayout: View? = null
    var exerciseText: GarvelinTextView? = null
    var exerciseDetailsText: GarvelinTextView? = null
    var exerciseTimeView: HistoryRowTimeView? = null
    // Exercise end
    var commentNewLayout: View? = null
    var commentText: GarvelinTextView? = null
    var commentTimeView: HistoryRowTimeView? = null
    var unitsText: GarvelinTextView? = null
    var foodCarbsText: GarvelinTextView? = null
    var foodTimeView: HistoryRowTimeView? = null
    var foodImage: ImageView? = null
    var readingTimeView: HistoryRowTimeView? = null
    var mealButton: ImageButton? = null
    var timestampGmt: Date? = null

    // row layouts
    var readingView: View? = null
    var foodLayout: View? = null
    var medicationLayout: View? = null

    // Validic View Stuff starts
    var validicLayout: View? = null
    var routineLayout: View? = null
    var validicIcon: ImageView? = null
    var validicText: GarvelinTextView? = null
    var validicDetailsText: GarvelinTextView? = null
    var validicTimeView: HistoryRowTimeView? = null
    var validicRoutineIcon: ImageView? = null
    var validicRoutineSteps: GarvelinTextView? = null
    // Validic View Stuff ends

    var valueUnitLayout: RelativeLayout? = null
    var foodTotalCarbsLayout: LinearLayout? = null
    var bolusFoodDivider // this divider is used to show/hide between bolus and carbs when they are grouped
            : View? = null
    var linHeader: LinearLayout? = null
    var lblDateTime: GarvelinTextView? = null
    var bottomDivider: View? = null
    var detailedMealTag: GarvelinTextView? = null

    var piText: GarvelinTextView? = null

    /**
     * Set through setListener; the holder only stores it here.
     */
    var mListener: PiClickedListener? = null

    // Biometric data
    var biometricDataLayout: RelativeLayout? = null

    var biometricDataIcon: ImageView? = null

    var biometricDataIconOverlay: ImageView? = null
    var biometricDataTitle: GarvelinTextView? = null
    var biometricDataValue: GarvelinTextView? = null
    var biometricDataTimeView: HistoryRowTimeView? = null

    // Insulin pen alarm
    var insulinPenAlarmLayout: RelativeLayout? = null
    var insulinPenAlarmText: GarvelinTextView? = null
    var insulinPenAlarmDetails: GarvelinTextView? = null
    var insulinPenAlarmTimeView: HistoryRowTimeView? = null

    // Ketone
    var ketoneLayout: RelativeLayout? = null
    var ketoneText: GarvelinTextView? = null
    var ketoneIcon: ImageView? = null
    var ketoneTime: HistoryRowTimeView? = null

    // Bolus Calculation
    var bolusCalculationText: GarvelinTextView? = null
    var bolusCalculationDetails: GarvelinTextView? = null
    var bolusCalculationTimeView: HistoryRowTimeView? = null

    var bolusCalculationLayout: View? = null

    var cursorPosition = 0

    /**
     * Recomputed near the start of each bindInsulinView. It is true only for insulin synced from a
     * TEMPO_SMART_BUTTON device while the history feature is disabled for a study. It then drives
     * the hidden-data display and the chevron rule.
     */
    var isCurrentHolderBlinded: Boolean = false

    /**
     * Starts as ENABLED. Only DISABLED_FOR_STUDY changes behaviour, so the caller must assign it
     * before binding insulin rows.
     */
    var historyItemFeatureFlag = FeatureFlag.ENABLED

    companion object {
        private val logger = Logging.getLoggerForThisClass()
    }

    /**
     * Every flag value other than DISABLED_FOR_STUDY counts as enabled.
     */
    private fun isHistoryItemFeatureDisabled() =
        historyItemFeatureFlag == FeatureFlag.DISABLED_FOR_STUDY

    /**
     * Placeholder for a medication whose dose is incomplete: a dedicated icon, a title that names
     * the syncing device, and a prompt to open and edit the dose. The chevron is always shown so
     * the row reads as tappable. The generic-name line is hidden.
     */
    private fun bindIncompleteView(
        medication: GKMedication,
        context: Context,
    ) {
        val timestamp = medication.timestamp
        val timeString = LocalizedDateUtil.formatDateTime(context, timestamp)
        this.medicationIcon?.setImageResource(R.drawable.history_medication_incomplete)
        val deviceType = medication.getSyncDeviceType(context)
        // The device name is empty both when no sync device type is found and when it is NO_METER,
        // so the format string is filled with an empty name in those cases.
        val deviceName =
            deviceType?.let {
                if (deviceType != SyncDeviceType.NO_METER) {
                    context.getString(deviceType.displayNameResourceId)
                } else {
                    ""
                }
            } ?: ""
        val newDeviceType = context.getString(R.string.incomplete_dose_device, deviceName)
        this.medicationText?.text = newDeviceType
        this.medicationTimeView?.setTime(timeString)
        this.medicationTimeView?.setTypefaceNormal()
        this.medicationTimeView?.setChevronVisible(true)
        this.medicationUnitsText?.setText(context.getString(R.string.open_to_edit_dose))
        // Normal weight and the primary colour are set explicitly, because an earlier blinded bind
        // on this reused holder can leave the dose text italic and in the tertiary colour.
        this.medicationUnitsText?.setTypeface(Typeface.create(medicationUnitsText?.typeface, Typeface.NORMAL))
        this.medicationUnitsText?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.onSurfacePrimary,
            ),
        )
        this.medicationUnitsText?.invalidate()
        this.genericText?.visibility = View.GONE
    }

    /**
     * Caps the value at 9999 before formatting, so a value such as 10500 is shown as 9999. The
     * pattern keeps at most one fractional digit and adds no padding. Only the upper end is
     * capped.
     */
    private fun roundCarbsTo4Digits(food: GKCarbEntry): String {
        val carbValue = minOf(food.carbValue.toFloat(), 9999f)
        val formatter = LocaleUtility.getDecimalFormat("####.#")
        return formatter.format(carbValue)
    }

    /**
     * Looks up the string resource for the reading's detailed meal tag. The text and colour change
     * only when the map has an entry for that tag; otherwise the text already in the view is kept.
     */
    private fun setDetailedTagTextWithColor(
        view: View,
        reading: GKReading,
    ) {
        DetailedMealTagActivityViewModel.detailedTagMap[reading.detailedMealTag]?.let {
            detailedMealTag?.text = view.context.getString(it)
            // Inside the let block the tag can be null only if the map holds an entry for a null
            // key, so the borderSecondary colour applies only in that case.
            val detailedMealTextColor =
                if (reading.detailedMealTag != null) R.color.onSurfaceSecondary else R.color.borderSecondary
            detailedMealTag?.setTextColor(ContextCompat.getColor(view.context, detailedMealTextColor))
        }
        // Made visible whether or not the lookup succeeded.
        detailedMealTag?.visibility = View.VISIBLE
    }

    /**
     * Binds the food section. When applyMarquee is true the chevron is shown on the time view.
     */
    fun bindCarbView(
        view: View,
        carbEntry: GKCarbEntry,
        applyMarquee: Boolean = false,
    ) {
        resetVisibility(this.foodLayout)
        val name = carbEntry.carbName
        val carbValue = carbEntry.carbValue
        // Cancels any Picasso load still pending for this recycled image view, so an image
        // requested for a previous row cannot arrive after this bind.
        this.foodImage?.let { Picasso.get().cancelRequest(it) }
        // Only GKFood entries can carry an image URL. Any other carb entry keeps the default food
        // drawable that resetVisibility has just set.
        if (carbEntry is GKFood) {
            val food = carbEntry
            if (food.imageUrl != null) {
                val context = view.context
                Picasso.get()
                    .load(food.imageUrl)
                    .error(R.drawable.food)
                    .into(this.foodImage)
            } else {
                this.foodImage?.setImageResource(R.drawable.food)
            }
        }
        // A null or empty name falls back to the generic food label.
        if (name.isNullOrEmpty()) {
            val resources = view.context.resources
            this.foodText?.text = resources.getString(R.string.food)
        } else {
            this.foodText?.text = name
        }
        if (carbValue != null) {
            this.foodCarbsText?.visibility = View.VISIBLE
            // The carb amount is built in two steps: first the rounded number with the gram unit,
            // then that result placed after the carbs label. With a value of 30, "30" plus the
            // gram unit goes into carb_display_format, and that string goes into
            // quantity_format_units.
            val carbs =
                String.format(
                    view.context.getString(R.string.carb_display_format),
                    roundCarbsTo4Digits(carbEntry),
                    view.context.resources.getString(R.string.gram_unit),
                )
            if (foodCarbsText != null) {
                val carbDisplayString = view.context.getString(R.string.quantity_format_units, view.context.getString(R.string.carbs_colon), carbs)
                this.foodCarbsText?.text = String.format(carbDisplayString)
            }
        } else {
            // With no carb value, the carbs line is removed entirely rather than left blank.
            this.foodCarbsText?.visibility = View.GONE
        }
        val context = view.context
        val timestamp = carbEntry.timestamp
        val timeText = LocalizedDateUtil.formatDateTime(context, timestamp)
        this.foodTimeView?.setTime(timeText)
        this.foodTimeView?.setChevronVisible(applyMarquee)
    }

    /**
     * Binds the medication section for a medication, insulin or pump bolus entry. An incomplete
     * medication leaves early through bindIncompleteView; every other entry goes through five
     * steps in order: icon and name, title override, generic-name line, dose text, then the
     * blinding and chevron rules.
     */
    fun bindInsulinView(
        view: View,
        insulinEntry: GKInsulinEntry,
        user: GKUser,
        applyMarquee: Boolean = false,
    ) {
        resetVisibility(this.medicationLayout)
        var name: String?
        var imageResource: Int = R.drawable.medication_insulin
        var units: String = MedicationConstants.MedicationType.INSULIN.unitsConstant
        // Holds the generic name from the medication reference. Later it is shown as a second
        // line, or it replaces the title when the entry's own name is empty.
        val geneticName: String?
        if (insulinEntry is GKMedication) {
            val medication = insulinEntry
            // The early return skips everything below, including the reset of
            // isCurrentHolderBlinded, the time override and the chevron rule, so the incomplete
            // view sets its own time and chevron.
            if (medication.isIncomplete()) {
                val context = view.context
                bindIncompleteView(medication, context)
                return
            }

            val reference = medication.medicationReference
            if (reference != null) {
                geneticName = reference.generic
            } else {
                logger.e("medReference was null in History, should not happen")
                geneticName = null
            }

            // Insulin with a known type gets a type-specific icon, and insulin without a type gets
            // the custom icon. Oral medication gets the pill icon, and any other medication gets
            // the default insulin icon.
            if (insulinEntry is GKInsulin) {
                val insulin = insulinEntry
                val insulinType = insulin.insulinType
                if (insulinType != null) {
                    imageResource =
                        if (user.isPrimeDetectionAllowed() && insulin.primedStatus() == PrimedStatus.PRIMED) {
                            when (insulinType) {
                                InsulinType.BOLUS -> R.drawable.medication_insulin_primed_bolus
                                else -> R.drawable.medication_insulin_primed_basal
                            }
                        } else {
                            when (insulinType) {
                                InsulinType.PREMIXED -> R.drawable.medication_insulin_mixed
                                InsulinType.BASAL -> R.drawable.medication_insulin_basal
                                else -> R.drawable.medication_insulin_bolus
                            }
                        }
                    name = insulinEntry.name

                    // A dose delivered by a smart pen gets the smart-pen label appended in
                    // parentheses, for example "Name (smart pen label)".
                    if (insulinEntry.isFromSmartPen && insulinEntry.deviceDelivered) {
                        name = String.format("%s (%s)", name, view.context.getString(R.string.smart_pen))
                    }
                } else {
                    imageResource = R.drawable.history_medication_insulin_custom
                    name = insulinEntry.name
                }
            } else if (medication.type == MedicationConstants.MedicationType.ORAL.typeConstant) {
                imageResource = R.drawable.medication_pill
                name = insulinEntry.name
            } else {
                imageResource = R.drawable.medication_insulin
                name = insulinEntry.name
            }

            // Medications supply their own unit constant. Boluses and other entries keep the
            // insulin default set above.
            units = medication.units
        } else if (insulinEntry is GKBolus) {
            imageResource = R.drawable.history_bolus
            name = insulinEntry.name
            geneticName = null
        } else {
            name = null
            geneticName = null
        }

        this.medicationText?.text = name

        // Reset on every bind because the holder may have shown a blinded row before.
        isCurrentHolderBlinded = false
        if (insulinEntry is GKInsulin) {
            val context = view.context
            val deviceType: SyncDeviceType? = insulinEntry.getSyncDeviceType(context)
            // Only the TEMPO_SMART_BUTTON device type can make a row blinded, and only while the
            // feature flag is DISABLED_FOR_STUDY.
            isCurrentHolderBlinded =
                when (deviceType) {
                    SyncDeviceType.TEMPO_SMART_BUTTON -> {
                        isHistoryItemFeatureDisabled()
                    }
                    else -> {
                        false
                    }
                }

            var modelName: String =
                getMedicationName(
                    insulinEntry,
                    context,
                    deviceType ?: SyncDeviceType.NO_METER,
                )

            // When the device type is known, InsulinPenHelper combines the name with the device
            // and its model, if one is found.
            if (deviceType != null) {
                modelName =
                    InsulinPenHelper.getNameAndType(
                        context,
                        modelName,
                        deviceType,
                        insulinEntry.getDevice(context)?.model,
                    )
            }
            // For GKInsulin this overwrites the title set above, including any smart-pen suffix.
            // The earlier name still decides the generic-name logic that follows.
            this.medicationText?.text = modelName
        }

        this.medicationIcon?.setImageResource(imageResource)
        // If the name is non-empty, or there is no generic name, the generic name appears as a
        // second line when it exists. If the name is empty but a generic name exists, the generic
        // name becomes the title and the second line is hidden.
        if (!name.isNullOrEmpty() || geneticName == null) {
            if (geneticName != null) {
                this.genericText?.text = geneticName
                this.genericText?.visibility = View.VISIBLE
            } else {
                this.genericText?.visibility = View.GONE
            }
        } else {
            this.medicationText?.text = geneticName
            this.genericText?.visibility = View.GONE
        }

        // Extended boluses have three layouts. With no initial delivery, the total is shown to one
        // decimal with a literal "u - " and the duration. With a non-zero initial part, the text
        // reads initial + extended units over duration, each amount to two decimals. With a zero
        // initial part, only the extended amount over the duration is shown.
        if (insulinEntry is GKExtendedBolus) {
            if (insulinEntry.initialDelivery == null) {
                // Duration is handled as seconds and converted to display text by TimeUtil. For
                // example, 3.5 units over 5400 seconds becomes "3.5u - " followed by the formatted
                // duration.
                this.medicationUnitsText?.text = InputUtility.formatNumber(insulinEntry.insulinValue, 1) + "u - " + TimeUtil.formatSecondsToTimeText(insulinEntry.duration.toInt())
            } else if (insulinEntry.initialDelivery != 0f) {
                if (this.medicationUnitsText != null) {
                    val initial = InputUtility.formatNumber(insulinEntry.initialDelivery, 2)
                    val extended = InputUtility.formatNumber(insulinEntry.extendedDelivery, 2)
                    val context = view.context
                    // The unit label is chosen from the total insulinValue, not from the two parts
                    // shown.
                    this.medicationUnitsText?.text = initial + " + " + extended + " " + units.geUnitDisplayText(context, insulinEntry.insulinValue.toDouble()) + " " + view.context.resources.getString(R.string.over) + " " + TimeUtil.formatSecondsToTimeText(insulinEntry.duration.toInt())
                }
            } else if (this.medicationUnitsText != null) {
                // This branch is reached only when initialDelivery is exactly 0f.
                val extended = InputUtility.formatNumber(insulinEntry.extendedDelivery, 2)
                val context = view.context
                this.medicationUnitsText?.text = extended + " " +
                    units.geUnitDisplayText(
                        context,
                        insulinEntry.insulinValue.toDouble(),
                    ) + " " + view.context.resources.getString(R.string.over) + " " + TimeUtil.formatSecondsToTimeText(insulinEntry.duration.toInt())
            }
        } else {
            // Stays empty unless the insulin comes from a smart pen and the user allows prime
            // detection. In that case it becomes the primed or injected label placed in front of
            // the dose.
            var delivered = ""

            if (insulinEntry is GKInsulin) {
                val insulin = insulinEntry
                if (insulin.isFromSmartPen && user.isPrimeDetectionAllowed()) {
                    delivered =
                        when (insulin.primedStatus()) {
                            PrimedStatus.PRIMED -> view.context.getString(R.string.primed)
                            PrimedStatus.INJECTED -> view.context.getString(R.string.injected)
                        }
                }
            }

            if (this.medicationUnitsText != null) {
                val context = view.context
                // The three-part format leaves a leading space when there is no delivery prefix,
                // and trim removes it. For example, an empty prefix with a value of 2.5 gives
                // "2.5" followed by the unit text.
                val insulinText = String.format(
                    "%s %s %s",
                    delivered,
                    InputUtility.formatNumberTwoDecimalsOptional(insulinEntry.medicationValue),
                    units.geUnitDisplayText(context, insulinEntry.insulinValue.toDouble()),
                )
                this.medicationUnitsText?.text = insulinText.trim()
            }
            // Restores normal weight and the primary colour, because a previous blinded bind on
            // this holder sets italic text and the tertiary colour.
            this.medicationUnitsText?.setTypeface(Typeface.create(medicationUnitsText?.typeface, Typeface.NORMAL))
            this.medicationUnitsText?.setTextColor(ContextCompat.getColor(view.context, R.color.onSurfacePrimary))
            this.medicationUnitsText?.invalidate()
        }
        val context = view.context
        val timestamp = insulinEntry.timestamp
        val timeText: String =
            LocalizedDateUtil.formatDateTime(
                context,
                timestamp,
            )

        // A blinded row replaces the title with the smart button's model name. The dose and the
        // time are replaced by hidden placeholders in italic.
        if (isHistoryItemFeatureDisabled() && isCurrentHolderBlinded) {
            val model =
                DeviceListManager.brandModelPairFrom(
                    SyncDeviceType.TEMPO_SMART_BUTTON,
                    view.context,
                ).model
            medicationText?.text = model
            medicationUnitsText?.text = view.context.getString(R.string.data_hidden)
            medicationUnitsText?.setTypeface(
                medicationUnitsText?.typeface,
                Typeface.ITALIC,
            )
            medicationUnitsText?.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.onSurfaceTertiary,
                ),
            )
            medicationTimeView?.setTime(view.context.getString(R.string.time_hidden))
            medicationTimeView?.setTypefaceItalic()
            // Clearing the click listener stops a blinded row from being opened for details.
            view.setOnClickListener(null)
        } else {
            this.medicationTimeView?.setTime(timeText)
            this.medicationTimeView?.setTypefaceNormal()
        }

        // This runs after the dose text is final because the helper reads the current text and
        // wraps it, so the edited marker follows whatever dose text is showing.
        if (insulinEntry is GKMedication) {
            medicationUnitsText?.let { showEditedDoseIfNeeded(it, view.context, insulinEntry) }
        }
        // The row counts as not blinded unless it is blinded by the feature flag, or it is
        // smart-pen insulin for a user who does not allow prime detection. For example, smart-pen
        // insulin with prime detection off yields false even when the flag is enabled.
        val isNotBlindedForThisDevice =
            !isCurrentHolderBlinded &&
                (
                    insulinEntry !is GKInsulin ||
                        !insulinEntry.isFromSmartPen ||
                        user.isPrimeDetectionAllowed()
                )

        // The chevron appears only when the caller asks for it and the row is not blinded under
        // the rule above.
        this.medicationTimeView?.setChevronVisible(applyMarquee && isNotBlindedForThisDevice)
    }

    /**
     * Chooses the title for an insulin entry. Without a compatible-pen override, the title is the
     * insulin's own name. With the override, it is the reference brand; if there is no brand, it
     * is the generic insulin label when the device type asks to show unknown names, and the
     * insulin name otherwise.
     */
    private fun getMedicationName(
        insulin: GKInsulin,
        context: Context,
        syncDeviceType: SyncDeviceType,
    ): String {
        val modelName: String
        if (!insulin.isCompatiblePenOverridden) {
            modelName = insulin.name
        } else {
            modelName = insulin.medicationReference?.brand
                ?: if (syncDeviceType.showUnknownMedicationName()) {
                    context.getString(R.string.insulin)
                } else {
                    insulin.name
                }
        }
        return modelName
    }

    /**
     * Appends a lowercase manually-edited marker to the dose text using the name_and_type format.
     * It does nothing for unedited medications or a missing view.
     */
    private fun showEditedDoseIfNeeded(
        doseTextView: GarvelinTextView?,
        context: Context,
        medication: GKMedication,
    ) {
        if (!medication.isEdited()) return

        if (doseTextView == null) return

        val editedDoseString = context.getString(R.string.manually_edited)
        // Reads the view's current text, so it must be called after the dose text has been written
        // in the same bind.
        val formatString = context.getString(R.string.name_and_type, doseTextView.text, editedDoseString.lowercase())

        doseTextView.text = formatString
    }

    /**
     * Binds a ketone reading; its chevron is always hidden.
     */
    fun bindKetone(
        view: View,
        ketone: GKKetone,
    ) {
        resetVisibility(this.ketoneLayout)
        val context = view.context
        val timestampGmt = ketone.timestampGMT
        val timestamp = LocalizedDateUtil.formatDateTime(context, timestampGmt)
        this.ketoneTime?.setTime(timestamp)
        this.ketoneTime?.setChevronVisible(false)
        // A high ketone reading shows the high label and hides valueUnitLayout. Any other reading
        // shows the mmol/L value, with one decimal where needed, and makes that layout visible
        // again.
        if (ketone.isHigh) {
            ketoneText?.setText(R.string.bg_high)
            valueUnitLayout?.visibility = View.GONE
        } else {
            ketoneText?.text = InputUtility.formatNumberOneDecimalsOptional(ketone.valueMmoll)
            valueUnitLayout?.visibility = View.VISIBLE
        }
        ketoneIcon?.setImageResource(R.drawable.ketone_icon)
    }

    /**
     * Binds an insulin pen alarm row. A null alarm type sets both the title and the details to
     * null text. The time view's chevron is not changed here.
     */
    fun bindInsulinPenAlarm(view: View, alarm: GKInsulinPenAlarm) {
        resetVisibility(this.insulinPenAlarmLayout)

        insulinPenAlarmText?.text = alarm.type?.let {  InsulinPenHelper.getAlarmTitle(view.context, it)  }

        insulinPenAlarmDetails?.let {
            val detailsText = alarm.type?.let { it.shortText(view.context) }
            it.text = detailsText
        }

        insulinPenAlarmTimeView?.setTime(LocalizedDateUtil.formatDateTime(view.context, alarm.timestamp))
    }

    /**
     * Binds a bolus into both the medication and the food sections. Neither call requests a
     * chevron.
     */
    fun bindBolus(
        view: View,
        bolus: GKBolus,
        user: GKUser,
    ) {
        // Each bind begins with resetVisibility, so after these two calls only the food section is
        // visible. The checks below then decide the final layout.
        bindInsulinView(view, bolus, user)
        bindCarbView(view, bolus, false)

        // A bolus with both insulin and carbs, for example 2 units with 30 g, shows both sections
        // with the divider between them.
        if (bolus.hasInsulin() && bolus.carbValue.toFloat() > 0) {
            medicationLayout?.visibility = View.VISIBLE
            foodLayout?.visibility = View.VISIBLE
            bolusFoodDivider?.visibility = View.VISIBLE
        } else if (bolus.hasInsulin()) {
            // With insulin only, the medication section is shown alone.
            resetVisibility(this.medicationLayout)
        } else if (bolus.carbValue.toFloat() > 0) {
            // With carbs only, the food section is shown alone. With neither, the food section
            // stays as bindCarbView left it.
            resetVisibility(this.foodLayout)
        }
    }

    /**
     * Looks up all row views once per inflated row. It must run before any bind method, since the
     * binds only write to these fields.
     */
    fun bindToView(
        view: View,
        bloodGlucoseUnits: BloodGlucoseUnits,
    ) {
        this.valueUnitLayout = view.findViewById(R.id.value_unit_layout)
        this.hiLoText = view.findViewById(R.id.hi_lo_text)
        this.bgText = view.findViewById(R.id.reading_list_bg)
        this.readingTimeView = view.findViewById(R.id.reading_list_time)
        this.mealButton = view.findViewById(R.id.reading_list_meal)
        this.detailedMealTag = view.findViewById(R.id.detailed_meal_tag_text)

        this.foodLayout = view.findViewById(R.id.history_food_item)
        this.medicationLayout = view.findViewById(R.id.history_medication_item)
        this.exerciseLayout = view.findViewById(R.id.history_exercise_item)
        this.commentNewLayout = view.findViewById(R.id.history_comment_item)
        this.validicLayout = view.findViewById(R.id.history_validic_item)
        this.routineLayout = view.findViewById(R.id.history_validic_routine)
        this.bolusCalculationLayout = view.findViewById(R.id.history_bolus_calculation_item)
        this.foodImage = view.findViewById(R.id.history_food_icon)
        this.foodText = view.findViewById(R.id.history_food_text)
        this.foodCarbsText = view.findViewById(R.id.history_food_carbs)
        this.foodTimeView = view.findViewById(R.id.history_food_time)
        this.foodTotalCarbsLayout = view.findViewById(R.id.total_carbs_linear_layout)
        this.medicationIcon = view.findViewById(R.id.history_medication_icon)
        this.medicationText = view.findViewById(R.id.history_medication_text)
        this.genericText = view.findViewById(R.id.history_generic_text)
        this.medicationUnitsText = view.findViewById(R.id.history_medication_units)
        this.medicationTimeView = view.findViewById(R.id.history_medication_time)
        this.exerciseText = view.findViewById(R.id.history_exercise_text)
        this.exerciseDetailsText = view.findViewById(R.id.history_exercise_details)
        this.exerciseTimeView = view.findViewById(R.id.history_exercise_time)
        this.commentText = view.findViewById(R.id.history_comment_text)
        this.commentTimeView = view.findViewById(R.id.history_comment_time)
        this.validicIcon = view.findViewById(R.id.history_validic_icon)
        this.validicText = view.findViewById(R.id.history_validic_text)
        this.validicDetailsText = view.findViewById(R.id.history_validic_details)
        this.validicTimeView = view.findViewById(R.id.history_validic_time)
        this.validicRoutineIcon = view.findViewById(R.id.history_routine_icon)
        this.validicRoutineSteps = view.findViewById(R.id.history_routine_steps)
        this.readingView = view.findViewById(R.id.history_reading_item)
        this.bolusFoodDivider = view.findViewById(R.id.bolus_food_divider)
        this.linHeader = view.findViewById(R.id.linHeader)
        this.lblDateTime = view.findViewById(R.id.lblDateTime)
        this.bottomDivider = view.findViewById(R.id.bottomDivider)

        // Stores the holder on the row under tag_holder, so the same holder can be fetched from
        // the view when the row is recycled.
        view.setTag(R.id.tag_holder, this)

        // The units label is picked once here by glucose unit, and bindReadingView only makes this
        // one visible. A change of units needs bindToView to run again.
        this.unitsText =
            if (bloodGlucoseUnits == BloodGlucoseUnits.MGDL) {
                view.findViewById(R.id.reading_list_mgdl)
            } else {
                view.findViewById(R.id.reading_list_mmol)
            }

        // Biometric data
        this.biometricDataLayout = view.findViewById(R.id.biometricDataLayout)

        this.biometricDataIcon = view.findViewById(R.id.biometricDataIcon)
        this.biometricDataIconOverlay = view.findViewById(R.id.biometricDataIconOverlay)

        this.biometricDataTitle = view.findViewById(R.id.biometricDataTitle)
        this.biometricDataValue = view.findViewById(R.id.biometricDataValue)
        this.biometricDataTimeView = view.findViewById(R.id.biometricDataTime)

        // Insulin pen alarm
        this.insulinPenAlarmLayout = view.findViewById(R.id.history_insulin_pen_alarm_item)
        this.insulinPenAlarmText = view.findViewById(R.id.history_insulin_pen_alarm_text)
        this.insulinPenAlarmDetails = view.findViewById(R.id.history_insulin_pen_alarm_details)
        this.insulinPenAlarmTimeView =
            view.findViewById(
                R.id.history_insulin_pen_alarm_time,
            )

        // Ketones
        this.ketoneLayout = view.findViewById(R.id.history_ketone_item)

        this.ketoneText = view.findViewById(R.id.history_ketone_text)
        this.ketoneIcon = view.findViewById(R.id.history_ketone_icon)
        this.ketoneTime = view.findViewById(R.id.history_ketone_timestamp)

        // BolusCalculation
        this.bolusCalculationText = view.findViewById(R.id.history_bolus_calc_text)
        this.bolusCalculationDetails = view.findViewById(R.id.history_bolus_calc_details)
        this.bolusCalculationTimeView = view.findViewById(R.id.history_bolus_calc_time)
    }

    /**
     * Hides every section and then shows the one passed in; with null, every section stays hidden.
     * It also restores the default food drawable and shows the bottom divider. It leaves the
     * controls inside each section alone, such as hiLoText and mealButton, which the bind methods
     * set themselves.
     */
    fun resetVisibility(view: View?) {
        this.readingView?.visibility = View.GONE
        this.foodLayout?.visibility = View.GONE
        this.foodTotalCarbsLayout?.visibility = View.GONE
        this.foodImage?.setImageResource(R.drawable.food)
        this.medicationLayout?.visibility = View.GONE
        this.exerciseLayout?.visibility = View.GONE
        this.commentNewLayout?.visibility = View.GONE
        this.validicLayout?.visibility = View.GONE
        this.routineLayout?.visibility = View.GONE
        this.bottomDivider?.visibility = View.VISIBLE
        this.bolusFoodDivider?.visibility = View.GONE
        this.biometricDataLayout?.visibility = View.GONE
        this.insulinPenAlarmLayout?.visibility = View.GONE
        this.ketoneLayout?.visibility = View.GONE
        this.bolusCalculationLayout?.visibility = View.GONE

        // Applied last, so the passed section stays visible even though the same view was hidden
        // above.
        view?.visibility = View.VISIBLE
    }

    /**
     * Stores the listener in mListener.
     */
    fun setListener(listener: PiClickedListener?) {
        this.mListener = listener
    }

    /**
     * Binds a glucose reading: the range icon, time, detailed meal tag, value or high/low label,
     * colours and meal button.
     */
    fun bindReadingView(
        view: View,
        readingEntry: GKReadingEntry,
        preferences: GKPreferences,
        bloodGlucoseUnits: BloodGlucoseUnits,
        buttonClickListener: View.OnClickListener?,
        applyMarquee: Boolean,
        showDetailedTag: Boolean = false,
    ) {
        resetVisibility(this.readingView)
        // Only pump readings of type MANUAL count as manual. They get their own icon and a grey
        // value.
        var isManualReading = false
        if (readingEntry is GKPumpReading) {
            if (readingEntry.type === GKPumpReading.Type.MANUAL) {
                isManualReading = true
            }
        }

        // meal tag values: 1 = before meal, 2 = after meal
        val bgValue = readingEntry.bgValue
        // The icon checks run in order: manual first, then below the minimum, then above the
        // maximum. The maximum depends on the meal tag: tag 1 uses the before-meal maximum, and
        // any other tag uses the after-meal one. With limits of 130 and 180, a 150 reading tagged
        // 1 shows as above, while the same value untagged shows as in range.
        val readingIcon = view.findViewById<ImageView>(R.id.history_reading_blood)
        if (isManualReading) {
            readingIcon.setImageResource(R.drawable.history_reading_manual)
        } else if (bgValue < preferences.normalGlucoseMin) {
            readingIcon.setImageResource(R.drawable.history_reading_below)
        } else if (bgValue > preferences.afterMealNormalGlucoseMax && readingEntry.mealTag != 1) {
            readingIcon.setImageResource(R.drawable.history_reading_above)
        } else if (bgValue > preferences.beforeMealNormalGlucoseMax && readingEntry.mealTag == 1) {
            readingIcon.setImageResource(R.drawable.history_reading_above)
        } else {
            readingIcon.setImageResource(R.drawable.history_reading_inrange)
        }

        val context = view.context
        val timestamp = readingEntry.timestamp
        val timeString: String =
            LocalizedDateUtil.formatDateTime(
                context,
                timestamp,
            )
        this.readingTimeView?.setTime(timeString)
        this.readingTimeView?.setChevronVisible(applyMarquee)

        // The default is the numeric value with its unit. The high/low branches below switch to
        // the label.
        this.hiLoText?.visibility = View.INVISIBLE
        this.valueUnitLayout?.visibility = View.VISIBLE

        // A detailed tag is shown for any GKReading when the caller asks for it, or whenever the
        // reading carries one. Other reading types never show it.
        val isReadingWithTag = readingEntry is GKReading
        val hasDetailedMealTag =
            when (readingEntry) {
                is GKReading -> {
                    readingEntry.detailedMealTag != null
                }
                else -> {
                    false
                }
            }

        if (isReadingWithTag) {
            val reading = readingEntry as GKReading
            if (showDetailedTag) {
                setDetailedTagTextWithColor(view, reading)
            } else if (hasDetailedMealTag) {
                setDetailedTagTextWithColor(view, reading)
            } else {
                detailedMealTag?.visibility = View.GONE
            }
        } else {
            detailedMealTag?.visibility = View.GONE
        }

        // High and low sentinel values are compared only when the constant is non-null. A match
        // shows the high or low label instead of a number, and bgText is then left unchanged.
        if (GKReading.BG_VALUE_HI != null && bgValue == GKReading.BG_VALUE_HI) {
            this.hiLoText?.visibility = View.VISIBLE
            this.hiLoText?.setText(R.string.bg_high)
            this.valueUnitLayout?.visibility = View.GONE
        } else if (GKReading.BG_VALUE_LO != null && bgValue == GKReading.BG_VALUE_LO) {
            this.hiLoText?.visibility = View.VISIBLE
            this.hiLoText?.setText(R.string.bg_low)
            this.valueUnitLayout?.visibility = View.GONE
        } else if (bloodGlucoseUnits == BloodGlucoseUnits.MGDL) {
            // In mg/dL the value is shown as returned by ReadingDisplayUtil. In mmol/L it is shown
            // to one decimal.
            val bgValueMgdl = ReadingDisplayUtil.getBgMgdl(bgValue)
            this.bgText?.text = bgValueMgdl?.toString()
            this.unitsText?.visibility = View.VISIBLE
        } else if (bloodGlucoseUnits == BloodGlucoseUnits.MMOL) {
            val bgValueMmol = ReadingDisplayUtil.getBgMmol(bgValue)
            this.bgText?.text = InputUtility.formatNumber(bgValueMmol, 1)
            this.unitsText?.visibility = View.VISIBLE
        } else {
            // With no units set, only an error is logged, and the value text stays as before.
            logger.e(Logging.Tags.NONE, "BloodGlucoseUnits not set.")
        }

        // The colour must be set before the next two steps, which copy bgText's current colour.
        if (isManualReading) {
            this.bgText?.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.background_gray_transparent,
                ),
            )
        } else {
            this.bgText?.setTextColor(AdapterUtility.getTextColorForReading(preferences, readingEntry))
        }

        // Units and high/low labels take the value's colour so the whole reading matches. This
        // relies on bgText being present whenever either label is.
        if (unitsText != null) {
            this.unitsText?.setTextColor(this.bgText!!.currentTextColor)
        }
        if (hiLoText != null) {
            this.hiLoText?.setTextColor(this.bgText!!.currentTextColor)
        }

        // The meal button is hidden whenever a detailed tag is shown. Otherwise a meter tag wins
        // over a user tag.
        if ((showDetailedTag && isReadingWithTag) || hasDetailedMealTag) {
            this.mealButton?.visibility = View.GONE
        } else {
            // The listener is attached first so that a meter tag below can clear it again.
            // Meter-tagged readings show a lock icon and cannot be changed, while user tags and
            // untagged readings stay tappable. For example, meter tag 2 with user tag 1 shows the
            // after-meal lock.
            this.mealButton?.setOnClickListener(buttonClickListener)

            if (readingEntry.meterMealTag == 2) {
                this.mealButton?.setImageResource(R.drawable.icon_aftermeal_lock)
                this.mealButton?.setOnClickListener(null)
            } else if (readingEntry.meterMealTag == 1) {
                this.mealButton?.setImageResource(R.drawable.icon_beforemeal_lock)
                this.mealButton?.setOnClickListener(null)
            } else if (readingEntry.userMealTag == 2) {
                this.mealButton?.setImageResource(R.drawable.icon_aftermeal)
            } else if (readingEntry.userMealTag == 1) {
                this.mealButton?.setImageResource(R.drawable.icon_beforemeal)
            } else {
                this.mealButton?.setImageResource(R.drawable.icon_nomeal)
            }
        }
    }

    /**
     * Binds blood pressure, weight or A1C data. Any other subtype leaves the icon, title and value
     * as they were.
     */
    fun bindBiometricData(
        view: View,
        biometricData: GKBiometricData,
    ) {
        resetVisibility(this.biometricDataLayout)

        // icon and values
        when (biometricData) {
            is GKBloodPressure -> {
                biometricDataIcon?.setImageResource(R.drawable.bloodpressure)
                biometricDataTitle?.text =
                    view.context.getString(R.string.blood_pressure)
                // Both pressures are formatted as integers with the locale from considerRtl, then
                // placed into blood_pressure_format; for example 120 and 80.
                val systolic =
                    String.format(
                        Locale.getDefault().considerRtl(),
                        "%d",
                        biometricData.systolic,
                    )
                val diastolic =
                    String.format(
                        Locale.getDefault().considerRtl(),
                        "%d",
                        biometricData.diastolic,
                    )
                biometricDataValue?.text =
                    view.context.getString(
                        R.string.blood_pressure_format,
                        systolic,
                        diastolic,
                    )
            }

            is GKWeight -> {
                biometricDataIcon?.setImageResource(R.drawable.weight)
                biometricDataTitle?.text = view.context.getString(R.string.weight)

                // Weight text comes from the stored user's getStringForWeight, in the preferred
                // units or the country's default units.
                biometricDataValue?.apply {
                    text =
                        AppPreferences.getGKUser(view.context).getStringForWeight(
                            view.context,
                            biometricData.value,
                            true,
                            true,
                            UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(
                                view.context,
                                true,
                            ),
                        )
                }
            }

            is GKA1C -> {
                biometricDataIcon?.setImageResource(R.drawable.a1c)
                biometricDataTitle?.text = view.context.getString(R.string.a1c)
                // The stored A1C value is converted by ConversionUtil.internalToValue and printed
                // with one decimal into the percent format.
                val a1c =
                    String.format(
                        Locale.getDefault().considerRtl(),
                        "%.1f",
                        ConversionUtil.internalToValue(biometricData.value),
                    )
                biometricDataValue?.text =
                    view.context.getString(
                        R.string.value_int_percent,
                        a1c,
                    )
            }

            else -> {
            }
        }

        // source
        val source = biometricData.source
        // A source containing "applehealth" gets the Apple Health overlay icon. Any other source,
        // or none, passes resource 0, which clears the overlay.
        biometricDataIconOverlay?.setImageResource(
            if (source?.contains("applehealth") == true) R.drawable.apple_health_kit_icon else 0,
        )

        // time and chevron
        if (biometricDataTimeView != null) {
            val context = view.context
            val timestampGMT = biometricData.timestampGMT
            val timestampString: String =
                LocalizedDateUtil.formatDateTime(
                    context,
                    timestampGMT,
                )
            biometricDataTimeView?.setTime(timestampString)
        }
        // The chevron is shown only for a known source that is not Apple Health, so rows without a
        // source never show it.
        biometricDataTimeView?.setChevronVisible(source != null && !source.contains("applehealth"))
    }

    /**
     * The callback type stored by setListener; piClicked receives a nullable string.
     */
    interface PiClickedListener {
        fun piClicked(pi: String?)
    }
}
