/*
 * Base class for the add-event screen fragments: it holds shared helpers and declares the abstract
 * hooks each tab fragment must supply. The hosting activity is cast lazily to six callback
 * interfaces, so the activity must implement all of them. Each cast runs on first access, which
 * must happen while the fragment is attached. The other helpers build an empty-state list footer,
 * check numeric text fields, map tab positions to source names, and mark an event for deletion off
 * the main thread before telling content observers to refresh.
 */
package com.garvelin.logbook.fragment.event

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.models.AddEvent
import com.garvelin.library.provider.EventProvider
import com.garvelin.logbook.R
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.listener.MacroCounterUpdateListener
import com.garvelin.logbook.model.SearchBarHost
import com.garvelin.logbook.ui.event.SegmentedListView
import java.sql.SQLException
import java.util.Date

abstract class BaseEventFragment : GarvelinBaseFragment() {

    /**
     * Kotlin's lazy caches the cast result, so the activity reference read on first use is reused
     * for the rest of this fragment instance's life.
     */
    protected val addEventActions: AddEvent.Actions by lazy {
        try {
            this.activity as AddEvent.Actions
        } catch (e: ClassCastException) {
            // A failed cast is rethrown with a readable message naming the missing interface, and
            // the original exception is not attached as its cause.
            throw ClassCastException(context.toString() + " must implement " + AddEvent.Actions::class.java)
        }
    }

    protected val addEventInformation: AddEvent.Information by lazy {
        try {
            this.activity as AddEvent.Information
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + AddEvent.Information::class.java)
        }
    }

    protected val macroCounterUpdateListener: MacroCounterUpdateListener by lazy {
        try {
            this.activity as MacroCounterUpdateListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + MacroCounterUpdateListener::class.java)
        }
    }

    protected val searchModeListener: AddEvent.SearchModeListener by lazy {
        try {
            this.activity as AddEvent.SearchModeListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement " + AddEvent.SearchModeListener::class.java)
        }
    }

    protected val searchBarHost: SearchBarHost
            by lazy {
                try {
                    activity as SearchBarHost
                } catch (exception: java.lang.ClassCastException) {
                    throw java.lang.ClassCastException(context.toString() + " must implement " + SearchBarHost::class.java)
                }
            }

    protected val saveIconUpdater: AddEvent.SaveIconUpdater
            by lazy {
                try {
                    activity as AddEvent.SaveIconUpdater
                } catch (exception: ClassCastException) {
                    throw ClassCastException(context.toString() + " must implement " + AddEvent.SaveIconUpdater::class.java)
                }
            }

    abstract fun getTitle(): String?

    abstract fun getNumberOfSelectedItems(): Int

    abstract fun displayRequiredFieldError(): Boolean

    abstract fun updateSearchBar()

    abstract fun exitFromSearchMode()

    abstract fun save(dateTime: Date?)

    abstract  fun updateSaveIcon()

    abstract  fun updateListPadding(paddingBottom: Int)

    /**
     * Food lists get the footer while they hold at most one item, and every other type only when
     * the list is empty. For example, a food adapter with count 1 gives true, and an exercise
     * adapter with count 1 gives false.
     */
    fun shouldShowFooter(recentAdapter: BaseAdapter, type: AddEvent.Type): Boolean {
        if (type === AddEvent.Type.FOOD && recentAdapter.count <= 1 || type !== AddEvent.Type.FOOD && recentAdapter.isEmpty()) {
            return true
        }
        return false
    }

    fun showFooter(segmentedListView: SegmentedListView, type: AddEvent.Type?) {
        val footer = generateFooterForType(type)
        // The footer is added as non-selectable, so tapping the empty-state view does not act like
        // tapping a list item.
        segmentedListView.addFooterView(footer, false)
    }

    private fun generateFooterForType(type: AddEvent.Type?): View {
        val inflater = LayoutInflater.from(context)
        // The view is inflated without a parent so the list view can attach it as a footer.
        val footer = inflater.inflate(R.layout.add_event_empty_state, null, false)
        val textView = footer.findViewById<TextView>(R.id.emptyStateText)
        val imageView = footer.findViewById<ImageView>(R.id.emptyStateImage)
        var stringResource = 0
        var imageResource = 0
        // Each of the four handled types picks a matching pair of string and drawable; any other
        // value leaves both resource ids at 0.
        when (type) {
            AddEvent.Type.INSULIN -> {
                stringResource = R.string.search_or_create_custom_insulin
                imageResource = R.drawable.insulin_empty_state
            }
            AddEvent.Type.FOOD -> {
                stringResource = R.string.search_create_custom_foods
                imageResource = R.drawable.food_empty_state
            }
            AddEvent.Type.EXERCISE -> {
                stringResource = R.string.search_or_create_custom_exercises
                imageResource = R.drawable.exercise_empty_state
            }
            AddEvent.Type.MEDICATION -> {
                stringResource = R.string.search_or_create_custom_medications
                imageResource = R.drawable.medication_empty_state
            }
            else -> {}
        }
        imageView.setImageResource(imageResource)
        textView.setText(stringResource)
        return footer
    }

    /**
     * Returns true for null, empty, unparsable or zero input. For example, "0.0" and "abc" give
     * true, while "2.5" and "-1" give false, because negative values are not rejected.
     */
    protected fun isInvalidFloatFieldEntry(floatString: String?): Boolean {
        if (floatString == null || floatString.isEmpty()) return true
        try {
            if (floatString.toFloat() == 0f) {
                return true
            }
        } catch (nfe: NumberFormatException) {
            return true
        }
        return false
    }

    // enum values must be declared in topLevel tabs order
    protected enum class EventSource(private val tab: String) {
        /**
         * Each constant's ordinal equals the matching EVENT_*_TAB index, so position 2 resolves to
         * ALL and yields "all".
         */
        RECENT("recent"),
        CUSTOM("custom"),
        ALL("all"),
        FREQUENT("frequent");

        override fun toString(): String {
            return tab
        }

        companion object {
            /**
             * Positions outside 0 to 3 throw ArrayIndexOutOfBoundsException from the values array.
             */
            private fun getSourceByPosition(position: Int): EventSource =
                    EventSource.values()[position]

            @JvmStatic
            fun getSourceStringByPosition(position: Int): String =
                    getSourceByPosition(position).toString()
        }
    }

    /**
     * As an inner class, it uses the enclosing fragment's logger.
     */
    protected inner class DeleteEventTask(
            private val context: Context,
            private val  databaseHelper: GarvelinDatabaseHelper,
            private val  event: GKEvent
    ) : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // Only events with a guid are marked for deletion; events without one are just
                // logged and left unchanged.
                if (event.isGuidSet) {
                    logger.d("Deleting Exercise guid" + event.guid)
                    databaseHelper.markForDeletion(context, event)
                    // Caches are invalidated right after marking so that later statistics reads do
                    // not show the deleted event.
                    StatsDataSource.invalidateCaches()
                } else {
                    logger.d("Could not delete Exercise guid not set")
                }
            } catch (e: SQLException) {
                // A database error is only logged. onPostExecute still runs afterwards, so
                // observers are notified even when nothing changed.
                logger.e("Error deleting event", e)
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            // This runs on the main thread after the background work. It notifies observers of the
            // event content URI so that lists backed by it reload.
            MyApplication.application.contentResolver.notifyChange(
                    EventProvider.sGKEventMetaData.CONTENT_URI, null)
        }
    }

    companion object {
        /**
         * These tab indices must stay in step with the declaration order of EventSource.
         */
        const val EVENT_RECENT_TAB = 0
        const val EVENT_CUSTOM_TAB = 1
        const val EVENT_ALL_TAB = 2
        const val EVENT_FREQUENT_TAB = 3
    }
}
