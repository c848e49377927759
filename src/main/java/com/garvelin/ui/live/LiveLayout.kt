package com.garvelin.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/*
Live layout concept:

- encapsulates mechanisms of data loading
- takes away boilerplate from implementing common data holding & displaying sequence, using LiveData
- allows developer to focus on data source and actual data view rendering
- allows multiple views in the same layout hierarchy to have many independent data sources bound to them
- allows for pluggable content view layer

Every live layout takes two types: type of data it operates with and type of parameters that data source needs.

Specific live layout needs to be bound to some data source.

Data source itself is not enclosed into a LiveData. Instead, it returns simple results, which then are transferred
into a LiveData.
 */
abstract class LiveLayout<D, P> @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var dataSource: LiveDataSource<D, P>? = null

    /**
     * Each call observes a fresh LiveData from the data source; with no dataSource set, nothing
     * loads and nothing renders.
     */
    fun refresh(owner: LifecycleOwner, vararg params: P) {
        dataSource?.loadData(*params)?.observe(owner, dataObserver)
    }

    private val dataObserver: Observer<LiveResult<D>> = Observer {
        when (it) {
            LiveResult.Loading -> renderLoading()
            is LiveResult.Success -> renderData(it.data)
            is LiveResult.Failure -> renderError(it.error)
        }
    }

    internal abstract fun renderLoading()
    internal abstract fun renderData(data: D)
    internal abstract fun renderError(t: Throwable)

    /**
     * Views given to the builder are attached at once and re-rendered in place. Without one, a
     * producer builds a new view per result, replacing the previous child.
     */
    class Impl<D, P, L : View, V : View, E : View>(private val builder: Builder<D, P, L, V, E>) : LiveLayout<D, P>(builder.context) {

        companion object {
            /**
             * Milliseconds; loads that finish sooner never show the spinner.
             */
            private const val SPINNER_DISPLAY_DELAY = 1000L
        }

        var loading: L? by ChildView<Impl<D, P, L, V, E>, L>()
        var content: V? by ChildView<Impl<D, P, L, V, E>, V>()
        var error: E? by ChildView<Impl<D, P, L, V, E>, E>()

        // Attach order sets FrameLayout stacking: error draws above content, content above
        // loading.
        init {
            loading = builder.loadingView
            content = builder.contentView
            error = builder.errorView
        }

        override fun renderData(data: D) {

            // Cancels a pending spinner so a fast result never shows it.
            handler?.removeCallbacks(showSpinner)

            // A supplied content view needs contentViewRenderer, otherwise contentViewProducer
            // must be set; the !! throws if the matching one is absent.
            if (builder.contentView != null) {
                builder.contentViewRenderer!!(content!!, data)
            } else {
                content = builder.contentViewProducer!!(data)
            }

            content?.visibility = View.VISIBLE

            error?.visibility = GONE
            loading?.visibility = GONE
        }

        override fun renderError(t: Throwable) {
            handler?.removeCallbacks(showSpinner)

            content?.visibility = GONE
            loading?.visibility = GONE

            // Same rule as content: errorView pairs with errorViewRenderer, otherwise
            // errorViewProducer is required.
            if (builder.errorView != null) {
                builder.errorViewRenderer!!(error!!, t)
            } else {
                error = builder.errorViewProducer!!(t)
            }

            error?.visibility = View.VISIBLE
        }

        // Removing first keeps at most one spinner pending; handler is null while the view is
        // detached, so nothing is posted then.
        override fun renderLoading() {
            handler?.removeCallbacks(showSpinner)

            handler?.postDelayed(showSpinner, SPINNER_DISPLAY_DELAY)
        }

        private val showSpinner = Runnable {
            content?.visibility = GONE
            error?.visibility = GONE

            // By creating spinner within this runnable, we're preventing creating unneeded
            // objects in layout as long as that if screen load is fast, user never sees the spinner.

            if (builder.loadingView == null) {
                loading = builder.loadingViewProducer?.invoke()
            }
            loading?.visibility = View.VISIBLE
        }
    }

    class Builder<D, P, L: View, V: View, E: View>(internal val context: Context) {

        internal var loadingView: L? = null
        internal var contentView: V? = null
        internal var errorView: E? = null

        internal var loadingViewProducer: (() -> L)? = null
        internal var contentViewProducer: ((D) -> V)? = null
        internal var errorViewProducer:((Throwable) -> E)? = null

        internal var contentViewRenderer: ((V, D) -> Unit)? = null
        internal var errorViewRenderer: ((E , Throwable) -> Unit)? = null

        fun build(): Impl<D, P, L, V, E> = Impl(this)

        fun content(view: V) { contentView = view }
        fun error(view: E) { errorView = view }
        fun loading(view: L) { loadingView = view }

        fun content(producer: (D) -> V) { contentViewProducer = producer }
        fun error(producer: (Throwable) -> E) { errorViewProducer = producer }
        fun loading(producer: () -> L) { loadingViewProducer = producer }

        fun onChange(renderer: (V, D) -> Unit) { contentViewRenderer = renderer }
        fun onError(renderer: (E, Throwable) -> Unit) { errorViewRenderer = renderer }
    }
}
