/*
 * Hosts a five-page set of event-entry fragments for medication, insulin, food, exercise and
 * notes, and keeps the date/time header and macro counter banner in step with what the user
 * selects. The date comes from the launching intent, or the current time if none is given, and is
 * read back through dateTimeView. Selection changes arrive through onUpdateMacroCounter and update
 * the banner. Search mode hides the header views, and leaving it restores them. The pager adapter
 * caches live fragments by position so the banner's visibility listener can update every created
 * page's list padding.
 */
package com.garvelin.logbook.activity.event

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.MedicationConstants
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.event.BaseEventFragment
import com.garvelin.logbook.fragment.event.ExerciseEventFragment
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.logbook.fragment.event.MedicationOrInsulinEventFragment
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.logbook.listener.MacroCounterUpdateListener
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.AddEventBaseActivityViewModel
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import com.google.android.material.appbar.AppBarLayout
import com.segment.analytics.Properties
import java.util.Date
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddEventActivity : AddEventBaseActivity(), AddEvent.SearchModeListener,
    MacroCounterUpdateListener {

    override val viewModel: AddEventBaseActivityViewModel by viewModel()
    private lateinit var barLayout: AppBarLayout
    private lateinit var eventPagerAdapter: EventPagerAdapter

    companion object {
        /**
         * Sets the adapter's page count and the cache's starting capacity; getItem maps positions
         * 0 to 3 explicitly and sends any other position to the note fragment.
         */
        private const val NUMBER_OF_TABS = 5
    }

    override var date: Date?
        get() = dateTimeView.getDateWithZeroSeconds()
        set(date) {
            dateTimeView.date = date
        }

    override val menuClosedTime: String
        get() = viewModel.getRadialMenuClosedTimestamp()

    override fun onBackPressed() {
        // If any items are selected, the cancel dialog is shown instead of leaving the screen.
        if (numberOfSelectedItems > 0) {
            showCancelDialog()
        } else {
            // The extra defaults to false, so a launch without it goes to the select screen rather
            // than the previous activity.
            if (intent.getBooleanExtra("from_history", false)) {
                super.onBackPressed()
            } else {
                goToSelectAddEventActivity()
            }
        }

        // This runs after every branch, including when the cancel dialog is shown, so the header
        // views and scroll flags are always restored.
        onSearchModeOff()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Outside search mode the keyboard must not resize the layout; onSearchModeOn switches to
        // ADJUST_RESIZE and onSearchModeOff switches back.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        setContentView(R.layout.activity_add_event)

        barLayout = findViewById(R.id.barLayout)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        readAndApplySkin()
        setUpToolbarTitle(R.string.empty)
        actionBarTitle = toolbar.findViewById<GarvelinTextView>(R.id.toolbar_title)
        viewModel.saveError = false
        enableSaveIcon(true)
        searchBar = findViewById<SearchBarView>(R.id.searchBar)
        // Stays null when the extra is missing; menuClosedTime is later read from the view model
        // for analytics.
        viewModel.radialMenuClosedDate = intent.extras?.getSerializable("radial_menu_closed_date") as Date?

        val date = intent.extras?.getSerializable("date") as Date? ?: DateUtil.nowGMT
        dateTimeView.date = date

        val manager = supportFragmentManager

        eventPagerAdapter = EventPagerAdapter(manager)

        // Fade the app bar out as it collapses
        barLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val percentage = Math.abs(verticalOffset / appBarLayout.totalScrollRange.toFloat())
            val alpha = 1 - percentage
            appBarLayout.alpha = alpha
        })

        // The safe cast makes a missing or wrongly typed extra fall back to MEDICATION.
        setupFragment(intent.extras?.getSerializable("quickAddType") as? AddEvent.Type ?: AddEvent.Type.MEDICATION)

        // Pages that are not currently instantiated return null from the cache and are skipped by
        // the safe call.
        macroCounterBanner?.setMacroCounterVisibilityListener { visibility ->
            for (i in 0 until eventPagerAdapter.count) {
                val fragment = eventPagerAdapter.getFragmentByPosition(i)
                fragment?.updateListPadding(visibility)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first permission and result are checked; the speech activity opens only when
        // RECORD_AUDIO is granted, and a denial does nothing.
        if (permissions.isNotEmpty() && permissions[0] == Manifest.permission.RECORD_AUDIO &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(this, AddFoodSpeechActivity::class.java)
            startActivityForResult(intent, IntentConstants.REQUEST_ADD_FOOD_SPEECH)
        }
    }

    override fun onResume() {
        super.onResume()
        updateSaveIcon()
    }

    override fun onSearchModeOff() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        toolbar?.visibility = View.VISIBLE
        dateTimeView.visibility = View.VISIBLE
        macroCounterBanner?.visibility = View.VISIBLE

        // Guards the lateinit childFragment, because this method can run from onBackPressed before
        // any child fragment has been set.
        if (isChildFragmentInitialized()) {
            childFragment.exitFromSearchMode()
        }

        // Restores the collapsing behaviour that onSearchModeOn removed.
        addScrollFlags()
    }

    override fun onSearchModeOn() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        toolbar?.visibility = View.GONE
        dateTimeView.visibility = View.GONE
        removeScrollFlags()
        macroCounterBanner?.visibility = View.GONE
    }

    override fun onUpdateMacroCounter(item: GKEvent, shouldAdd: Boolean, isQuickAdd: Boolean) {
        // isQuickAdd is ignored; only the event and the add/remove flag reach the banner.
        updateBottomBanner(item, shouldAdd)
    }

    override fun addMoreIconClicked() {
        // no-op
    }

    /**
     * Sends the saved-event count and the radial menu timestamp as properties of a single
     * analytics event.
     */
    private fun logSavedEvent(size: Int) {
        val properties = Properties()
        properties.put(EventLoggingConstants.EventProperty.COUNT.toString(), size)
        properties.put(
            EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(),
            menuClosedTime
        )
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.ADD_EVENT_SAVED_EVENTS,
            properties
        )
    }

    private fun updateBottomBanner(gkEvent: GKEvent, shouldAdd: Boolean) {
        // GKFood items are passed to the banner with the call, while other event types add or
        // remove an entry without an item.
        if (shouldAdd) {
            if (gkEvent is GKFood) {
                macroCounterBanner?.addItem(gkEvent, false)
            } else {
                macroCounterBanner?.addItem(false)
            }
        } else {
            if (gkEvent is GKFood) {
                macroCounterBanner?.removeItem(gkEvent)
            } else {
                macroCounterBanner?.removeItem()
            }
        }
    }

    override fun refreshMenuItem() {
        // The save menu item is enabled and clickable only when at least one item is selected;
        // invalidateOptionsMenu rebuilds the menu so the new state appears.
        val enabled = numberOfSelectedItems > 0
        menuItemEnabled = enabled
        menuItemClickable = enabled
        invalidateOptionsMenu()
    }

    private inner class EventPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Holds only the fragments currently attached, keyed by pager position; entries are added
         * in instantiateItem and removed in destroyItem.
         */
        var cachedFragments = SparseArray<BaseEventFragment>(NUMBER_OF_TABS)

        fun getFragmentByPosition(position: Int): BaseEventFragment? {
            return cachedFragments.get(position)
        }

        override fun getCount(): Int {
            return NUMBER_OF_TABS
        }

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return MedicationOrInsulinEventFragment.newInstance(MedicationConstants.MedicationType.ORAL_INJECTABLE)
                1 -> return MedicationOrInsulinEventFragment.newInstance(MedicationConstants.MedicationType.INSULIN)
                2 -> return FoodEventFragment()
                3 -> return ExerciseEventFragment()
                else -> return NoteEventFragment.newInstance(null, EventConfirmationActivity.Mode.ADD)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Caching here rather than in getItem also captures fragments the base class restores
            // from saved state without calling getItem.
            val fragment = super.instantiateItem(container, position) as BaseEventFragment
            cachedFragments.put(position, fragment)
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The entry is removed before the base class destroys the page, so
            // getFragmentByPosition never returns a destroyed fragment.
            cachedFragments.remove(position)
            super.destroyItem(container, position, `object`)
        }
    }
}
