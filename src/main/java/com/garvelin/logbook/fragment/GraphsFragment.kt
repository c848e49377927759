/*
 * Hosts a page area whose content is swapped between three child fragments (an overlay graph, a
 * trends view and a history view) through the child fragment manager. onActivityCreated builds the
 * children and a two-tab bar, then picks the first page. It takes that page from the arguments
 * (page type, date, time frame, trends flag) or, when there are none, from the page name onPause
 * saved in preferences. setFragment is the one switching path, and it notifies the optional
 * listener only when the page really changes. The tab bar is hidden for countries without trends
 * support, and a no-data panel shows when the database holds no readings or events.
 */
package com.garvelin.logbook.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.Country
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.ui.utils.runUnlessRedesign
import com.google.android.material.tabs.TabLayout

class GraphsFragment : GarvelinBaseFragment() {
    companion object {
        /**
         * Incoming time frame keys are turned into range indices 0 to 3 in onActivityCreated; any
         * other key gives 0.
         */
        private const val WEEK_TIME_FRAME = "w"
        private const val TWO_WEEKS_TIME_FRAME = "2w"
        private const val MONTH_TIME_FRAME = "m"
        private const val THREE_MONTHS_TIME_FRAME = "3m"
    }

    private var fragmentView: View? = null
    private var graphsFragmentManager: FragmentManager? = null
    private var leftFragment: GarvelinBaseFragment? = null
    private var rightFragment: GarvelinBaseFragment? = null
    private var logbookFragment: HistoryFragment? = null
    private var graphTabsListener: GraphTabsListener? = null

    private var currentFragment: Fragment? = null
    private var tabLayout: TabLayout? = null
    private var noDataLayout: LinearLayout? = null

    /**
     * When the fragment is rebuilt from saved state, setFragment attaches the child instead of
     * replacing the content area.
     */
    private var hasSavedInstance: Boolean = false

    interface GraphTabsListener {
        fun onGraphTabSelected()
    }

    fun setGraphTabsListener(gtl: GraphTabsListener?) {
        graphTabsListener = gtl
    }

    enum class FragmentType {
        DEFAULT,
        LOGBOOK,
        TRENDS,
        OVERLAY
    }

    /**
     * Produces the name that onPause stores; null or any other fragment class maps to DEFAULT.
     */
    private fun getFragmentType(fragment: Fragment?): FragmentType {
        return when (fragment) {
            is GarvelinOverlayFragment -> FragmentType.OVERLAY
            is TrendsFragment -> FragmentType.TRENDS
            is HistoryFragment -> FragmentType.LOGBOOK
            else -> FragmentType.DEFAULT
        }
    }

    private fun hideSlidingTabs() {
        tabLayout?.visibility = View.GONE
    }

    /**
     * Null or the already-current fragment returns at once, so the listener and the transaction
     * run only for a real change. currentFragment is set before the transaction is committed.
     */
    private fun setFragment(fragment: Fragment?) {
        if (fragment == null) return

        if (fragment == currentFragment) return

        graphTabsListener?.onGraphTabSelected()

        currentFragment = fragment
        val fragmentTransaction = graphsFragmentManager?.beginTransaction()

        if (hasSavedInstance) {
            fragmentTransaction?.attach(fragment)
        } else {
            fragmentTransaction?.replace(R.id.graphs_content, fragment)
        }

        fragmentTransaction?.commit()
    }

    private fun updateTabsVisibility() {
        val user = AppPreferences.getGKUser(context)
        if (!Country.countrySupportsTrends(user.countryOfResidence)) {
            hideSlidingTabs()
        }
    }

    fun getRectInfo(): Rect {
        // Before onActivityCreated has built the left fragment, this yields an empty Rect.
        return (leftFragment as? GarvelinOverlayFragment)?.getRectInfo() ?: Rect()
    }

    override fun getSkinnableChildren(): List<View> {
        // Throws if onActivityCreated has not yet found the tab layout.
        return listOf(tabLayout!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        runUnlessRedesign {
            val activity = activity as AppCompatActivity
            ToolbarUtility.setTitle(activity, R.id.toolbar, R.string.trends)
        }

        hasSavedInstance = savedInstanceState != null

        noDataLayout = fragmentView?.findViewById(R.id.no_data_layout) as LinearLayout?
        graphsFragmentManager = childFragmentManager
        logbookFragment = HistoryFragment()
        leftFragment = GarvelinOverlayFragment()
        rightFragment = TrendsFragment()
        tabLayout = fragmentView?.findViewById<TabLayout>(R.id.sliding_tabs)?.apply {
            addTab(newTab().setText(R.string.graphs))
            addTab(newTab().setText(R.string.trends))
            tabGravity = TabLayout.GRAVITY_FILL
            setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Position 0 is the graphs page and 1 the trends page; the history page has no
                    // tab.
                    when(tab.position) {
                        0 -> setFragment(leftFragment)
                        1 -> setFragment(rightFragment)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                override fun onTabReselected(tab: TabLayout.Tab) {

                }
            })
        }

        var fragmentType: FragmentType? = null
        var date: String? = ""
        var trendsTab = false

        // Bundle has extras
        arguments?.let {
            // The type is checked before the cast, so a missing or foreign value leaves
            // fragmentType null, which ends in the default branch below.
            if (it.getSerializable("graphPage") is FragmentType) {
                fragmentType = it.getSerializable("graphPage") as FragmentType?
            }
            date = it.getString("date")
            trendsTab = it.getBoolean("trendsTab")

            // Time frame key is passed on as a range index
            it.getString("timeFrame")?.let { timeFrameType ->
                var timeFrameRangeInt = 0
                // Example: "m" gives index 2 and "3m" gives 3. The resulting bundle goes to the
                // left fragment only when the page type is OVERLAY; in every other case it goes to
                // the trends fragment.
                when(timeFrameType) {
                    THREE_MONTHS_TIME_FRAME -> {
                        timeFrameRangeInt = 3
                    }
                    MONTH_TIME_FRAME -> {
                        timeFrameRangeInt = 2
                    }
                    TWO_WEEKS_TIME_FRAME -> {
                        timeFrameRangeInt = 1
                    }
                    WEEK_TIME_FRAME -> {
                        timeFrameRangeInt = 0
                    }
                }

                val newBundle = Bundle()
                newBundle.putInt("timeFrame", timeFrameRangeInt)
                if (fragmentType === FragmentType.OVERLAY) {
                    leftFragment?.arguments = newBundle
                } else {
                    rightFragment?.arguments = newBundle
                }
            }

            // The trends flag overrides any page type passed in.
            if (trendsTab) {
                fragmentType = FragmentType.TRENDS
            }
            // The bundle stays non-null after clearing, so a later pass through here takes this
            // branch with no keys and ends on the default left page instead of the saved one.
            it.clear()
        } ?: run {
            // No arguments: restore the last shown page
            val savedType = AppPreferences.getFragmentTypeString(context)
            // A stored name that matches no enum value falls back to DEFAULT.
            try {
                fragmentType = FragmentType.valueOf(savedType!!)
            } catch (ex: IllegalArgumentException) {
                fragmentType = FragmentType.DEFAULT
            }
        }

        when (fragmentType) {
            FragmentType.LOGBOOK -> {
                val extras = Bundle()
                // date is null here when the arguments carried no "date" key.
                extras.putString("date", date)
                logbookFragment?.arguments = extras
                setFragment(logbookFragment)
            }
            FragmentType.TRENDS -> {
                // If selecting fires the tab listener, that already switches to trends, and the
                // next call returns early because trends is then current.
                tabLayout?.getTabAt(1)?.select()
                setFragment(rightFragment)
            }
            FragmentType.OVERLAY -> {
                tabLayout?.getTabAt(0)?.select()
                setFragment(leftFragment)
            }
            else -> {
                setFragment(leftFragment)
            }
        }

        val helper = DatabaseHelper.getHelper(context!!)
        // The panel is visible only when neither readings nor added events exist.
        val visibility: Int = if (helper.hasReadingData() || helper.hasAddEventData()) View.GONE else View.VISIBLE
        noDataLayout?.visibility = visibility

        updateTabsVisibility()
        readAndApplySkin()
    }

    fun onBackPressed() {
        logbookFragment?.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.graphs_fragment, container, false)
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        // This name is read back by onActivityCreated the next time the fragment starts without
        // arguments.
        AppPreferences.setFragmentTypeString(context, getFragmentType(currentFragment).name)
    }

    fun refreshLogbook() {
        // Scrolls to the top only while the history page is the one showing.
        if (currentFragment === logbookFragment && logbookFragment != null) {
            logbookFragment?.goToTopOfLogbook()
        }
    }
}
