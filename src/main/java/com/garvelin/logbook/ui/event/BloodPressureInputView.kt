/*
 * Edits the systolic and diastolic readings of a GKBloodPressure event through two integer fields.
 * Each field keeps its own validity flag. The shared validator is told the pair is valid only when
 * both flags are true. Initial text comes from the event, and bindEvent parses both fields back
 * into it.
 */
package com.garvelin.logbook.ui.event

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.logbook.R
import com.garvelin.logbook.model.EventBinder
import com.garvelin.logbook.model.attachValidator
import com.garvelin.logbook.ui.EditTextWithTitleField
import kotlin.reflect.KMutableProperty0

class BloodPressureInputView(
    context: Context,
    event: GKBloodPressure,
    validator: (Boolean) -> Unit,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EventBinder<GKBloodPressure>(context, event, validator, attrs, defStyleAttr) {

    private val upper: EditTextWithTitleField
    private val lower: EditTextWithTitleField
    /**
     * These per-field flags are written through property references by the listeners attached in
     * bindView. Both start false, so the combined result stays false until each field has reported
     * valid.
     */
    var upperValid = false
    var lowerValid = false
    init {
        LayoutInflater.from(context).inflate(R.layout.view_add_event_blood_pressure, this, true)
        upper = findViewById(R.id.upper)
        lower = findViewById(R.id.lower)
        bindView(upper, ::upperValid, event.systolic)
        bindView(lower, ::lowerValid, event.diastolic)
    }

    private fun bindView(
        editText: EditTextWithTitleField,
        validProp: KMutableProperty0<Boolean>,
        initialValue: Int
    ) {
        editText.apply {
            // Each field's callback records its own result through validProp and then reports the
            // conjunction. For example, if upper reports true while lowerValid is still false, the
            // call is validator(false).
            attachValidator { isValid ->
                validProp.setter.call(isValid)
                validator(upperValid && lowerValid)
            }
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            // LengthFilter(3) limits each reading to three characters, so the largest value that
            // can be entered is 999.
            setFilters(InputFilter.LengthFilter(3))
            disableDecimalAndMinusSigns()
            // A reading of 0 counts as empty, so the field shows no text. For example, a systolic
            // value of 120 appears as "120".
            setText(initialValue.takeIf { it != 0 }?.toString().orEmpty())
        }
    }

    override fun bindEvent() {
        // trim strips surrounding whitespace before toInt. Empty text makes toInt throw
        // NumberFormatException, so this expects both fields to have been validated.
        event.systolic = upper.text.trim().toString().toInt()
        event.diastolic = lower.text.trim().toString().toInt()
    }
}
