/*
 * Shows a value prop card with a close icon that hides itself for good once closed.
 * setValuePropBuilder hides the card if its type is in the stored dismissed set, or records the
 * type and configures the inner view. Tapping close stores that type, so propType must be set
 * first.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.preferences.AppPreferences
import com.garvelin.logbook.R

class CardValuePropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val valueProp: ValuePropView
    private val closeIcon: ImageView
    lateinit var propType: ValuePropView.ValuePropType

    private fun dismissValueProp() {
        // Stored so that any later setValuePropBuilder call with this type hides the card at once.
        AppPreferences.addDismissedValueProp(context, propType.type)
        visibility = GONE
    }

    fun setDismissable(isDismissable: Boolean) {
        closeIcon.visibility = if (isDismissable) VISIBLE else GONE
    }

    fun setValuePropBuilder(
        builder: ValuePropView.Builder,
        propType: ValuePropView.ValuePropType,
    ) {
        // Check if dismissed
        if (AppPreferences.getDismissedValueProps(context)
                .contains(propType.type)
        ) {
            // Returns before propType or the builder is set, so the inner view is never
            // configured.
            visibility = GONE
            return
        }
        this.propType = propType
        valueProp.setBuilder(builder)
        valueProp.setWideButton()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_card_value_prop, this, true)
        valueProp = findViewById(R.id.valueProp)
        closeIcon = findViewById(R.id.closeIcon)
        closeIcon.setOnClickListener { v: View? ->
            dismissValueProp()
        }
    }
}
