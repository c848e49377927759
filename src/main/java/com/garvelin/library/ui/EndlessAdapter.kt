package com.garvelin.library.ui

import android.content.Context
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps a list adapter and shows one extra row after its items: the pending view while the next
 * items load (cacheInBackground, off the main thread), or the error view when loading failed.
 * Loading starts when the extra row is drawn and goes on while cacheInBackground returns true;
 * restartAppending tries again after an error.
 */
abstract class EndlessAdapter(
    protected val context: Context,
    protected val wrappedAdapter: ListAdapter,
) : BaseAdapter() {

    private val keepOnAppending = AtomicBoolean(true)
    val showErrorView = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null

    init {
        wrappedAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onInvalidated() = notifyDataSetInvalidated()
        })
    }

    /** Loads the next items into the wrapped adapter; returns whether more may follow. */
    protected abstract suspend fun cacheInBackground(): Boolean

    /** Runs on the main thread after each successful load. */
    protected abstract fun appendCachedData()

    protected abstract fun getPendingView(parent: ViewGroup?): View?

    protected open fun getErrorView(parent: ViewGroup?): View? = null

    fun restartAppending() {
        showErrorView.set(false)
        keepOnAppending.set(true)
        notifyDataSetChanged()
    }

    private fun hasExtraRow() = keepOnAppending.get() || showErrorView.get()

    override fun getCount(): Int = wrappedAdapter.count + if (hasExtraRow()) 1 else 0

    override fun getItem(position: Int): Any? =
        if (position < wrappedAdapter.count) wrappedAdapter.getItem(position) else null

    override fun getItemId(position: Int): Long =
        if (position < wrappedAdapter.count) wrappedAdapter.getItemId(position) else -1

    override fun getViewTypeCount(): Int = wrappedAdapter.viewTypeCount + 1

    override fun getItemViewType(position: Int): Int =
        if (position < wrappedAdapter.count) wrappedAdapter.getItemViewType(position) else IGNORE_ITEM_VIEW_TYPE

    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean =
        position < wrappedAdapter.count && wrappedAdapter.isEnabled(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (position < wrappedAdapter.count) {
            return wrappedAdapter.getView(position, convertView, parent)
        }
        if (showErrorView.get()) {
            return getErrorView(parent) ?: View(context)
        }
        startLoading()
        return getPendingView(parent) ?: View(context)
    }

    private fun startLoading() {
        if (loadJob?.isActive == true) return
        loadJob = scope.launch {
            try {
                val more = withContext(Dispatchers.IO) { cacheInBackground() }
                appendCachedData()
                keepOnAppending.set(more)
            } catch (e: Exception) {
                keepOnAppending.set(false)
                showErrorView.set(true)
            }
            notifyDataSetChanged()
        }
    }
}
