/*
 * Shows a label, a numeric text field and a units text inflated from view_simple_event_row. The
 * label, the units and decimal input can each be set from XML attributes. The units and value
 * properties read and write the text of the underlying views directly, without any conversion.
 * attachValidator adds a text listener that reports whether the current text is a nonzero number.
 */
package com.garvelin.logbook.ui.event

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import android.widget.EditText

/**
 * Displays a simple event row for collecting a single numeric value and units.
 */
class SimpleEventRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * These lookups run on first use, and init first touches them only after inflating the layout,
     * so the views exist when they are read.
     */
    private val labelTextView: GarvelinTextView by lazy { findViewById(R.id.label) }
    private val valueEditText: EditText by lazy { findViewById(R.id.valueEditText) }
    private val unitsTextView: GarvelinTextView by lazy { findViewById(R.id.unitsTextView) }

    var units: String
        get() = unitsTextView.text.toString()
        set(value) = unitsTextView.setText(value)
    var value: String
        get() = valueEditText.text.toString()
        set(value) = valueEditText.setText(value)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_simple_event_row, this, true)
        // Attributes are read only when an AttributeSet is supplied. With null, the layout's
        // defaults stay as they are.
        attrs?.let { attributeSet ->
            val a = context.obtainStyledAttributes(attributeSet, R.styleable.SimpleEventRow)
            try {
                if (a.hasValue(R.styleable.SimpleEventRow_label)) {
                    labelTextView.text = a.getString(R.styleable.SimpleEventRow_label)
                }
                if (a.hasValue(R.styleable.SimpleEventRow_units)) {
                    units = a.getString(R.styleable.SimpleEventRow_units).orEmpty()
                }
                // This step can only switch decimal input on. A false or absent attribute leaves
                // the layout's own input type.
                if (a.hasValue(R.styleable.SimpleEventRow_decimalInput)) {
                    if (a.getBoolean(R.styleable.SimpleEventRow_decimalInput, false)) {
                        valueEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    }
                }
            } finally {
                // The TypedArray is recycled in finally, so it is released even if reading an
                // attribute throws.
                a.recycle()
            }
        }
    }

    /**
     * Adds a validator to the [valueEditText]. It automatically watches for changes and triggers the
     * callback whenever the text changes.
     */
    fun attachValidator(validator: (Boolean) -> Unit) {
        // Each call adds another listener. Earlier listeners stay attached, and every one of them
        // runs on each change.
        valueEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // For example, "2.5" reports true, while "", "0" and "0.0" report false, since zero
            // parses to 0f.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text that is not a number yet (such as a lone ".") counts as invalid
                validator((s?.length ?: 0) > 0 && s.toString().toFloatOrNull().let { it != null && it != 0f })
            }
        })
    }
}
