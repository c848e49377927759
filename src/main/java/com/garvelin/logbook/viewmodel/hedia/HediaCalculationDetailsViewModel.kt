/*
 * Turns a GKBolus carried in the Intent under "bolusCalculation" into ready-to-show strings for a
 * Hedia bolus calculation details screen. setUp must run before the properties are read; they stay
 * null if the extra is absent. Blood glucose goes through a private Context extension that picks
 * mg/dL or mmol/L from the user's unit preference, while carbs, doses and insulin on board are
 * formatted with string resources and InputUtility.
 */
package com.garvelin.logbook.viewmodel.hedia

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.logbook.R
import app.preferences.AppPreferences.getUnitPreferences

class HediaCalculationDetailsViewModel : ViewModel() {

    var title: String? = null
        private set
    var date: String? = null
        private set
    var bgValue: String? = null
        private set
    var carbsValue: String? = null
        private set
    var correctionDoseValue: String? = null
        private set
    var iobValue: String? = null
        private set
    var suggestedValue: String? = null
        private set

    fun setUp(context: Context, intent: Intent) {
        val bolus = intent.getParcelableExtra("bolusCalculation") as GKBolus?
        bolus?.let {
            title = context.getString(R.string.hedia_bolus_calculation_history, context.getString(R.string.hedia))
            date = LocalizedDateUtil.formatPenAlarmForDetailsView(context, it.pumpTimestamp)
            // Falls back to an empty string when the unit preference is neither MGDL nor MMOL.
            bgValue = context.getBgDisplayValue(it.bloodGlucoseInput) ?: ""
            // toInt drops any fractional part, so carbs and the correction dose show as whole
            // numbers only.
            carbsValue = context.getString(R.string.hedia_details_carbs_value, it.carbsInput.toInt())
            correctionDoseValue = context.getString(
                R.string.hedia_details_units_value,
                it.insulinRecommendationForCorrection.toInt()
            )
            // Insulin on board is wrapped in parentheses, and the "#.###" pattern allows at most
            // three fraction digits.
            iobValue = "(${context.getString(
                R.string.hedia_details_units_value,
                InputUtility.getValueWithValidDecimalSeparator(it.insulinOnBoard, false, 3, "#.###"))})"
            suggestedValue = InputUtility.getValueWithValidDecimalSeparator(it.recommendedUnits)
        }
    }

    /**
     * Returns null for any unit other than MGDL or MMOL; mmol/L values are shown with one decimal
     * place.
     */
    private fun Context.getBgDisplayValue(readingValue: Int): String? {
        val unitsPreference = getUnitPreferences(this)
        return when (unitsPreference) {
            BloodGlucoseUnits.MGDL -> getString(R.string.quantity_format_units, ReadingDisplayUtil.getBgMgdl(readingValue)?.toString(), getString(R.string.mg_dl))
            BloodGlucoseUnits.MMOL -> getString(R.string.quantity_format_units, InputUtility.formatNumber(ReadingDisplayUtil.getBgMmol(readingValue), 1), getString(R.string.mmol))
            else -> null
        }
    }
}
