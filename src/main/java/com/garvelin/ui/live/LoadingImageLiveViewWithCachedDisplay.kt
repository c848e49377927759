/*
 * Keeps already-rendered content visible when a later error arrives: renderData sets a flag, and
 * renderError then only hides the loading view and shows the content again.
 */
package com.garvelin.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.View

abstract class LoadingImageLiveViewWithCachedDisplay<D, P, V: View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveView<D, P, V>(context, attrs, defStyleAttr) {

    private var loadedContent = false

    override fun renderData(data: D) {
        super.renderData(data)
        loadedContent = true
    }

    /**
     * Before any content has loaded, the error is ignored, so no error view appears.
     */
    override fun renderError(t: Throwable) {
        // once content has been loaded, keep showing it instead of the error
        if (loadedContent) {
            showContentView()
        }
    }
}
