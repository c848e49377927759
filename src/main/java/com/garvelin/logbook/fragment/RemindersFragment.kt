/*
 * Shows the reminders from RemindersProvider in a pull-to-refresh list, loaded through a
 * CursorLoader and ordered by minutes from midnight. Loads go through refresh, which starts or
 * reattaches the loader, and onLoadFinished, which swaps the cursor into the adapter and scrolls
 * to a pending reminder guid if there is one. The scroll position lives in companion fields shared
 * by every instance. It is saved in onPause and on pull-to-refresh, and refresh restores it. On
 * API 34 and up, a header with a settings button warns when exact alarms can't be scheduled.
 */
package com.garvelin.logbook.fragment

import android.app.AlarmManager
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.provider.RemindersProvider
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.reminders.SetReminderActivity
import com.garvelin.logbook.adapter.RemindersAdapter
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.util.Logging
import java.sql.SQLException

class RemindersFragment : GarvelinBaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, FragmentLoadListener.Setter {
    private var adapter: RemindersAdapter? = null
    private var fragmentLoadListener: FragmentLoadListener? = null
    /**
     * Guid of a reminder to scroll to once the next load finishes; while it is non-null, refresh
     * skips restoring the stored position.
     */
    private var reminderGuid: String? = null
    private lateinit var remindersWarningView: View
    private lateinit var addReminderMenuItem: MenuItem
    private var alarmManager: AlarmManager? = null
    private var rootView: View? = null
    private var handler: Handler? = null
    private var srlFrame: SwipeRefreshLayout? = null
    private var listView: ListView? = null
    private var emptyView: View? = null

    /**
     * With smoothScroll, the guid is only recorded and a reload started, so onLoadFinished calls
     * back here with smoothScroll false to do the actual scroll. Without it, the adapter position
     * is looked up now. The last line overrides the guid set by setRemindersListSelection, so the
     * guid stays pending only when postToPendingScrollPosition is true.
     */
    private fun goToReminder(
        reminderGuid: String,
        smoothScroll: Boolean,
        postToPendingScrollPosition: Boolean
    ) {
        if (isVisible) {
            if (smoothScroll) {
                setRemindersListSelection(reminderGuid)
                refresh()
            } else {
                val reminderPosition = adapter!!.getReminderPosition(reminderGuid)

                // If the reminder is not found, log a warning
                if (-1 == reminderPosition) {
                    logger.w(Logging.Tags.NONE, "goToReminder: reminder guid $reminderGuid not found")
                } else {
                    // Adapter positions don't count header rows, so with the exact-alarm warning
                    // header shown, a reminder at adapter position 3 lands at list position 4.
                    val remindersListPosition = reminderPosition + (listView?.headerViewsCount ?: 0) // offset by header views
                    val remindersListOffset = 0
                    scrollToEvent(remindersListPosition, remindersListOffset)
                }
            }
        } else {
            logger.e(Logging.Tags.NONE, "RemindersFragment.goToReminder called when RemindersFragment not active.")
        }

        // Set the reminder guid for later
        this.reminderGuid = if (postToPendingScrollPosition) reminderGuid else null
    }

    override fun setFragmentLoadListener(fragmentLoadListener: FragmentLoadListener?) {
        this.fragmentLoadListener = fragmentLoadListener
    }

    /**
     * Selects the row at selectedGroup with its top selectedChild pixels below the list top, and
     * stores both values in the shared companion fields so a later refresh returns to the same
     * spot.
     */
    private fun scrollToEvent(selectedGroup: Int, selectedChild: Int) {
        listView?.setSelectionFromTop(selectedGroup, selectedChild)

        // set default in case the refresh method is called
        remindersListPosition = selectedGroup
        remindersListOffset = selectedChild
    }

    private fun setRemindersListSelection(reminderGuid: String) {
        this.reminderGuid = reminderGuid
    }

    fun goToTopOfRemindersList() {
        if (isVisible) {
            // Resetting the shared fields to 0 before refresh makes refresh scroll to the first
            // row, unless a reminder guid is pending.
            remindersListPosition = 0
            remindersListOffset = 0
            refresh()
        } else {
            logger.e(
                Logging.Tags.NONE,
                "RemindersFragment.goToTopOfRemindersList called when RemindersFragment not active."
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_reminders_list, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        alarmManager = ContextCompat.getSystemService(requireActivity(), AlarmManager::class.java)
        handler = Handler()
        // The inflated layout's root is the SwipeRefreshLayout itself, so the root view is cast
        // rather than looked up.
        srlFrame = rootView as SwipeRefreshLayout?
        srlFrame?.setColorSchemeResources(
            R.color.actionPrimary,
            R.color.bgInRange,
            R.color.bgVeryHigh,
            R.color.actionSecondaryPressed
        )
        srlFrame?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // checkReminders reports back through a callback, and the work is posted to
                // handler, which was created on this thread above. The position is therefore saved
                // and the list refreshed on that thread.
                AdherenceCardsUtility.checkReminders(activity) {
                    handler?.post(object : Runnable {
                        override fun run() {
                            logger.e("refreshing in remindersfragment")
                            storeScrollPosition()
                            refresh()
                        }
                    })
                }

                // The spinner is stopped after 5000 ms whether or not the check above has
                // finished.
                handler?.postDelayed(object : Runnable {
                    override fun run() {
                        srlFrame?.isRefreshing = false
                    }
                }, 5000)
            }
        })
        emptyView = rootView?.findViewById(R.id.relRemindersEmpty)
        listView = rootView?.findViewById<ListView?>(R.id.lstReminders)
        if (listView != null) {
            // Set fast scroll
            listView!!.setFastScrollEnabled(true)

            // Set items can focus
            listView!!.setItemsCanFocus(true)

            // Set the empty view
            listView!!.setEmptyView(listView!!.emptyView)
            listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    val topRowVerticalPosition: Int =
                        if ((view.childCount == 0)) 0 else view.getChildAt(0).getTop()
                    // Pull-to-refresh is enabled only when item 0 is the first visible row and its
                    // top is not above the list edge. At item 0 with a top of -20, the gesture
                    // scrolls the list instead of refreshing.
                    srlFrame!!.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0)
                }

                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                }
            })

            adapter = RemindersAdapter(activity as LogbookBaseActivity)
            listView!!.setAdapter(adapter)

            // The listener is told about completion only when the list view was found and its
            // adapter is set.
            fragmentLoadListener?.onLoadCompleted(this)
        }

        remindersWarningView = layoutInflater.inflate(R.layout.view_reminders_warning, null)
        remindersWarningView.findViewById<GarvelinButton>(R.id.buttonOpenSettings)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    startActivity(intent)
                }
            })
        // Replaces the empty view set above with the relRemindersEmpty layout.
        listView?.setEmptyView(emptyView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.reminders, menu)
        // addReminderMenuItem is lateinit and assigned only here, so getSkinnableChildren depends
        // on the menu having been created first.
        addReminderMenuItem = menu.findItem(R.id.mniAddReminder)

        // set up menu items to be skinned
        readAndApplySkin()
    }

    override fun getSkinnableChildren(): MutableList<Any> {
            val skinnableChildren: MutableList<Any?> = ArrayList<Any?>()
            skinnableChildren.add(addReminderMenuItem)
            return skinnableChildren.filterNotNull().toMutableList()
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.mniAddReminder) {
            val intent = Intent(requireActivity().baseContext, SetReminderActivity::class.java)
            intent.putExtra("skin", skin)
            // Request code 17 tags the result of the reminder-setting activity, and the current
            // skin is passed along to it. Both handled items still return false.
            startActivityForResult(intent, 17)
        } else if (itemId == android.R.id.home) {
            requireActivity().onBackPressed()
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        storeScrollPosition()
    }

    override fun onResume() {
        super.onResume()
        // canScheduleExactAlarms is consulted only on API 34 and up. When it returns true, the
        // warning header is removed; otherwise it is added unless the list already has a header,
        // which keeps it from being added twice.
        if (Build.VERSION.SDK_INT >= 34) {
            if (alarmManager != null && alarmManager!!.canScheduleExactAlarms()) {
                listView?.removeHeaderView(remindersWarningView)
            } else if ((listView != null) && listView!!.headerViewsCount == 0) {
                listView?.addHeaderView(remindersWarningView)
            }
        }
        refresh()
    }

    fun refresh() {
        // initLoader creates the loader only the first time and otherwise reattaches to the
        // existing one; its results arrive in onLoadFinished.
        requireActivity().getSupportLoaderManager().initLoader(LOADER_REMINDERS, null, this)
        // With a guid pending, the scroll is left to onLoadFinished through goToReminder.
        if (reminderGuid == null) {
            scrollToEvent(remindersListPosition, remindersListOffset)
        }
    }

    /**
     * Saves the first visible row and its top in pixels. With no list or no children, both become
     * 0, so the next refresh goes to the top.
     */
    fun storeScrollPosition() {
        remindersListPosition = if ((listView != null)) listView!!.getFirstVisiblePosition() else 0
        val view = if (listView != null) listView!!.getChildAt(0) else null
        remindersListOffset = if ((view != null)) view.getTop() else 0
    }

    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor> {
        if (loaderId == LOADER_REMINDERS) {
            val sortOrder: String = "minutes_from_midnight ASC"
            return CursorLoader(
                requireActivity(),
                RemindersProvider.sGKRemindersMetaData.CONTENT_URI,
                null,
                null,
                null,
                sortOrder
            )
        }

        // Only LOADER_REMINDERS is supported; any other id throws.
        throw IllegalArgumentException("Unable to create a loader with id " + loaderId + "!")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // Runs on every finished load, before the cursor is swapped in.
        setReadingsCount()

        if (loader.getId() == LOADER_REMINDERS) {
            adapter?.changeCursor(cursor)
            adapter?.notifyDataSetChanged()

            if (reminderGuid != null) {
                // Passing false for postToPendingScrollPosition clears the guid after this one
                // scroll, so later refreshes fall back to the stored position.
                goToReminder(reminderGuid!!, false, false)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.getId() == LOADER_REMINDERS) {
            if (adapter != null) {
                // Drops the cursor so the adapter no longer refers to data from the reset loader.
                adapter!!.changeCursor(null)
            }
        }
    }

    @Synchronized
    private fun setReadingsCount() {
        try {
            val dbh: GarvelinDatabaseHelper? = databaseHelper
            if (dbh != null) {
                val items =
                    dbh.getReminderDao().queryBuilder().orderBy("softDeleted", false).where().eq("softDeleted", false)
                        .query()
                logger.d("Number of reminders: " + items.size)
            }
        } catch (e: SQLException) {
            logger.e(Logging.Tags.NONE, "Error getting reminder count.", e)
        } catch (e: Exception) {
            logger.e(Logging.Tags.NONE, "NullPointerException getting reminder count.", e)
        }
    }

    companion object {
        /**
         * Loader id shared by refresh, onCreateLoader and the load callbacks.
         */
        private const val LOADER_REMINDERS =
            0
        /**
         * Kept in the companion object, so the saved position outlives this fragment instance and
         * is shared by every RemindersFragment in the process.
         */
        private var remindersListPosition = 0
        private var remindersListOffset = 0
    }
}
