/*
 * Edits the value of a GKA1C event through one decimal text field. The constructor inflates the
 * layout, and bindViews then configures the field and fills it from event.value. bindEvent later
 * parses the field text back into event.value. The caller's validator reaches the field through
 * attachValidator, so the caller is told as the input changes.
 */
package com.garvelin.logbook.ui.event

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.util.toStringWithDotSeparator
import com.garvelin.i18n.InputUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.model.EventBinder
import com.garvelin.logbook.model.attachValidator
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.util.ConversionUtil

/**
 * A view for collecting the required information for an A1C event.
 * Inflates the view_add_event_a1c layout and
 * provides it the needed validator and event binder.
 */
class A1CInputView(
    context: Context,
    event: GKA1C,
    validator: (Boolean) -> Unit,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EventBinder<GKA1C>(context, event, validator, attrs, defStyleAttr) {
    /**
     * This lookup runs on first use, which is inside bindViews, after init has inflated the layout
     * that contains R.id.a1c.
     */
    private val a1cEditText: EditTextWithTitleField by lazy { findViewById(R.id.a1c) }

    init {
        // Inflation must come before bindViews, because the field lookup needs the inflated
        // children attached to this view.
        LayoutInflater.from(context).inflate(R.layout.view_add_event_a1c, this, true)
        bindViews()
    }

    private fun bindViews() {
        with(a1cEditText) {
            attachValidator(validator)
            setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            setFilters(InputUtility.NumberInputFilter(2, 1))
            disableMinusSign()
            this.addTextChangedListener(SwitchDecimalTextWatcher(editText))
            // A stored value of 0 counts as no reading, so the field starts empty. Any other value
            // is converted by ConversionUtil.internalToValue and then formatted for display.
            setText(
                event
                    .value
                    .takeIf { it != 0 }
                    ?.let { InputUtility.formatNumber(ConversionUtil.internalToValue(it), 1) }
                    ?: ""
            )
        }
    }

    override fun bindEvent() {
        event.value = ConversionUtil.valueToInternal(a1cEditText.text.toStringWithDotSeparator().toDouble())
    }
}
