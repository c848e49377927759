package com.garvelin.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.ui.R

/**
 * A simple LiveLayout implementation that has a progress spinner, a content view, and an error view.
 * The content or error view is displayed based on the state of the data.
 * As a convenience, the loading view will only be displayed after a short while if the data is still loading
 */
abstract class SpinnerLiveView<D, P, V : View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LiveLayout<D, P>(context, attrs, defStyleAttr), Skinnable {

    companion object {
        /**
         * Milliseconds renderLoading waits before the loading view is shown.
         */
        private const val LOADING_VIEW_DISPLAY_DELAY = 1000L
    }

    override var skin: Skin? = null

    var content: V? = null
        set(value) {
            // The previous content is detached before the new one is attached, so only one content
            // child is kept.
            removeView(field)
            value?.let { addView(it) }
            field = value
        }

    protected lateinit var loadingView: View
    protected var errorView: View? = null

    private val showLoadingView = Runnable {
        content?.apply { visibility = View.GONE }
        errorView?.apply { visibility = View.GONE }
        loadingView.apply { visibility = View.VISIBLE }
    }

    init {
        // This runs before subclass property initializers, so initLayout overrides must not read
        // subclass fields.
        initLayout()
    }

    private fun hideLoadingView() {
        // handler is null while detached, and then only the visibility is reset.
        handler?.apply {
            removeCallbacks(showLoadingView)
        }
        loadingView.apply { visibility = View.GONE }
    }

    override fun getSkinnableChildren(): List<Any> {
        return emptyList()
    }

    protected open fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_live_spinner, this, true)
        loadingView = findViewById(R.id.spinner)
        errorView = findViewById(R.id.errorMessage)
    }

    override fun renderData(data: D) {
        showContentView()
        renderContent(data)
    }

    protected abstract fun renderContent(data: D)

    override fun renderError(t: Throwable) {
        // Cancels a pending loading display so it cannot cover the error later.
        hideLoadingView()
        content?.apply { visibility = View.GONE }
        errorView?.apply { visibility = View.VISIBLE }

        updateErrorView(t)
    }

    override fun renderLoading() {
        // cancel any pending display of the loading view before scheduling a new one
        handler?.removeCallbacks(showLoadingView)
        // While detached, handler is null and nothing is scheduled.
        handler?.postDelayed(showLoadingView, LOADING_VIEW_DISPLAY_DELAY)
    }

    protected fun showContentView() {
        hideLoadingView()
        content?.apply { visibility = View.VISIBLE }
        errorView?.apply { visibility = View.GONE }
    }

    /**
     * By default, update the error message TextView contained in R.id.errorMessage.
     * Subclasses should override this method if they change the error view
     */
    protected open fun updateErrorView(t: Throwable) {
        (errorView as? TextView)?.apply { text = t.localizedMessage }
    }

}
