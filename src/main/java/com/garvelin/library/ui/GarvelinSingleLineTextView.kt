package com.garvelin.library.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue

/***
 * Single-line text view ellipsized at the end; when the text gets ellipsized,
 * the text size is reduced by one pixel and the callback is notified.
 */
open class GarvelinSingleLineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GarvelinTextView(context, attrs, defStyleAttr) {

    var onTextSizeChangedCallback: ((Float) -> Unit)? = null

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Shrinks at most one pixel per measure pass, for example 40px becomes 39px; further shrinking
     * needs later passes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val layout = this.layout
        if (layout != null) {
            val lines = layout.lineCount
            if (lines > 0) {
                val ellipsisCount = layout.getEllipsisCount(lines - 1)
                if (ellipsisCount > 0 && textSize - 1 > 0) {
                    val newTextSize = textSize - 1
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
                    // The callback receives the new size in pixels.
                    onTextSizeChangedCallback?.invoke(newTextSize)
                    // Measures again so the measured size matches the smaller text.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }
        }
    }
}
