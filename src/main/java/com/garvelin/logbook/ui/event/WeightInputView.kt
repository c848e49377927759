/*
 * Edits a GKWeight event through one decimal field shown in the user's preferred or
 * country-default weight units. bindViews configures the field, names the units in its hint and
 * fills it from the event converted to those units. bindEvent parses the text and converts it back
 * to grams for the same units. Each method looks up the units separately, so the two agree only if
 * that preference does not change in between.
 */
package com.garvelin.logbook.ui.event

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.util.toStringWithDotSeparator
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.userFacingString
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.model.EventBinder
import com.garvelin.logbook.model.attachValidator
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.util.ConversionUtil

/**
 * A view for collecting the required information for a weight event.
 * Inflates the view_add_event_weight layout and
 * provides it the needed validator and event binder.
 */
class WeightInputView @JvmOverloads constructor(
    context: Context,
    event: GKWeight,
    validator: (Boolean) -> Unit,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EventBinder<GKWeight>(context, event, validator, attrs, defStyleAttr) {
    /**
     * This field is assigned in init right after inflation, before bindViews reads it.
     */
    private val weightEditText: EditTextWithTitleField

    init {
        LayoutInflater.from(context).inflate(R.layout.view_add_event_weight, this, true)
        weightEditText = findViewById(R.id.weight)
        bindViews()
    }

    private fun bindViews() {
        with(weightEditText) {
            attachValidator(validator)
            setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            setFilters(InputUtility.NumberInputFilter(3, 1))
            disableMinusSign()
            addTextChangedListener(SwitchDecimalTextWatcher(editText))
            // The same units set both the hint label and the displayed number, so the value shown
            // matches the unit named.
            val units = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context)
            editText.hint = context.getString(
                R.string.weight_parenthesised_blank,
                units.userFacingString(context, true)
            )
            // A stored value of 0 leaves the field empty. Otherwise the result of getValueForUnits
            // is formatted for display.
            editText.setText(
                event.value.takeIf { it != 0 }
                    ?.let { InputUtility.formatNumber(event.getValueForUnits(units), 1) }
                    ?: ""
            )
        }
    }

    override fun bindEvent() {
        // toFloat throws NumberFormatException on empty or non-numeric text, so this expects input
        // that has already been validated.
        val weightDouble = weightEditText.editText.text.toStringWithDotSeparator().toFloat()
        val units = UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context)
        // NOT_SPECIFIED is converted the same way as pounds. Any other unit stores 0, which
        // bindViews later shows as an empty field.
        event.value = when (units) {
            GKUser.WeightUnits.NOT_SPECIFIED, GKUser.WeightUnits.LBS -> {
                ConversionUtil.poundsToGrams(weightDouble)
            }
            GKUser.WeightUnits.KG -> ConversionUtil.kilogramsToGrams(weightDouble)
            else -> 0
        }
    }
}
