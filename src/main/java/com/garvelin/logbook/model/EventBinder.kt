/*
 * Base for a LinearLayout view that shows one GKEvent subtype; subclasses fill the view in
 * bindEvent and report input validity through validator.
 */
package com.garvelin.logbook.model

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.garvelin.data.gkmodels.GKEvent

abstract class EventBinder<T> @JvmOverloads constructor(
        context: Context,
        protected val event: T,
        val validator: (Boolean) -> Unit,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) where T : GKEvent {
    abstract fun bindEvent()
}
