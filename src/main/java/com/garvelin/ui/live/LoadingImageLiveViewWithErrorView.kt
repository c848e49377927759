/*
 * Adds a subclass-supplied error view beside the loading image, which the parent's renderError
 * shows or hides without writing the message into it.
 */
package com.garvelin.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.View

abstract class LoadingImageLiveViewWithErrorView<D, P, V: View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveView<D, P, V>(context, attrs, defStyleAttr) {

    override fun initLayout() {
        super.initLayout()
        // Assigned here because the parent's initLayout leaves errorView null.
        errorView = initErrorView()
        addView(errorView)
    }

    abstract fun initErrorView(): View

    override fun updateErrorView(t: Throwable) {
        // the custom error view is not updated with the error message
    }

}
