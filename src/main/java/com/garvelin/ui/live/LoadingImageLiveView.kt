/*
 * Loading variant of SpinnerLiveView that shows an image built from loadingImageResId instead of a
 * spinner; initLayout runs from the parent's init block, so loadingImageResId must be readable
 * before subclass initializers run.
 */
package com.garvelin.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.garvelin.library.ui.GlareImageView
import com.garvelin.library.ui.loadingGlareImageView
import com.garvelin.ui.R
import kotlinx.coroutines.CoroutineScope

abstract class LoadingImageLiveView<D, P, V: View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SpinnerLiveView<D, P, V>(context, attrs, defStyleAttr) {

    abstract val loadingImageResId: Int

    fun animate(scope: CoroutineScope) {
        (loadingView as GlareImageView).animate(scope)
    }

    override fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_live_loading_screen, this, true)
        // Starts hidden; renderLoading shows it only once its one-second delayed runnable fires.
        loadingView = loadingGlareImageView(context, loadingImageResId).apply { visibility = View.GONE }

        addView(loadingView)
    }

}
