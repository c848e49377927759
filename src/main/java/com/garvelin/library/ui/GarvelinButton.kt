/*
 * Button that reads a font weight and a button kind from its XML attributes when constructed and
 * then, outside the layout editor, sets its typeface to the matching Nunito Sans face. The init
 * block calls initView, which reads both styleables and then applies customTypeface.
 */
package com.garvelin.library.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.garvelin.library.R
import com.garvelin.library.font.NunitoSansTypeface

open class GarvelinButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    enum class Kind { REGULAR, OUTLINED, OUTLINED_LARGE, HOLLOW, HOLLOW_LARGE, MENU_WITH_ARROW }

    var fontWeight = FontWeight.REGULAR
        protected set

    var kind = Kind.REGULAR

    init {
        initView(context, attrs)
    }

    protected fun initView(context: Context, attrs: AttributeSet?) {
        val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.GarvelinTextView, 0, 0)
        val typedArray2 =
            context.theme.obtainStyledAttributes(attrs, R.styleable.GarvelinButton, 0, 0)
        try {
            // The attribute integer is used directly as an index into the enum, so it must lie
            // within the enum's range. When the attribute is absent it is 0, the first constant.
            fontWeight =
                FontWeight.values()[typedArray.getInteger(R.styleable.GarvelinTextView_typeface, 0)]
            kind =
                Kind.values()[typedArray2.getInteger(R.styleable.GarvelinButton_kind, 0)]
        } finally {
            // Recycling happens in finally, so both arrays are released even if an index lookup
            // throws.
            typedArray.recycle()
            typedArray2.recycle()
        }
        // The custom typeface is not applied in the layout editor preview.
        if (!isInEditMode) {
            typeface = customTypeface
        }
    }

    val customTypeface: Typeface?
        get() = when (fontWeight) {
            FontWeight.BOLD -> NunitoSansTypeface.BOLD.typeface
            FontWeight.EXTRABOLD -> NunitoSansTypeface.EXTRABOLD.typeface
            FontWeight.SEMIBOLD -> NunitoSansTypeface.SEMIBOLD.typeface
            else -> NunitoSansTypeface.REGULAR.typeface
        }
}
