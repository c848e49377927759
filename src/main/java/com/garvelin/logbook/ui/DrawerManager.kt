/*
 * Wires an activity's DrawerLayout, NavigationDrawer and toolbar into an ActionBarDrawerToggle,
 * and turns drawer item clicks into navigation. A click only records the item id and closes the
 * drawer. The toggle's onDrawerClosed then calls handleItemClicked, which opens a MainActivity
 * tab, starts an activity through the DrawerNavigationListener, launches the hardware order flow,
 * shows a diagnostics dialog or opens the pharmacy app. The stored id is the state shared between
 * the click and the close callback. The host must forward configuration changes, onPostCreate and
 * options item selection so the toggle stays in step.
 */
package com.garvelin.logbook.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.ApplicationUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.AboutActivity
import com.garvelin.logbook.activity.DevActivity
import com.garvelin.logbook.activity.HelpActivity
import com.garvelin.logbook.activity.HypoMapActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ShareActivity
import com.garvelin.logbook.activity.reminders.RemindersActivity
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.orderHardwareFlow
import com.garvelin.logbook.utility.DiagnosticsUtil
import com.garvelin.logbook.utility.NavigationUtil
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.mids.activity.SummaryActivity
import com.garvelin.util.DateUtil
import com.segment.analytics.Properties

import flow.FlowCoordinator

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Manages navigation drawer UI in an activity.
 */
class DrawerManager(activity: AppCompatActivity, drawerNavigationListener: DrawerNavigationListener) :
    KoinComponent {
    private lateinit var mLeftDrawer: NavigationDrawer
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    private var mDrawerNavigationListener: DrawerNavigationListener? = null

    // The containing activity.
    private lateinit var mActivity: AppCompatActivity
    /**
     * Id of the last clicked drawer item, held between the click and the end of the drawer's
     * close; 0 means nothing is pending and is restored after each handled branch.
     */
    private var mDrawerItemClickedId = 0
    private var mToolbar: Toolbar? = null
    /**
     * ISO 8601 GMT time of the latest order-hardware start, written by logOrderHardwareEvent and
     * then read into the flow's start Bundle.
     */
    private var mOrderHardwareStartTimestamp: String? = null
    /**
     * Set by showUpArrow and read only by switchToolbarIcon, which uses it to choose between the
     * back arrow and the drawer indicator.
     */
    private var mShowHomeAsUpEnabled = false
    private val navigationUtil: NavigationUtil by inject()
    private val diagnosticsUtil: DiagnosticsUtil by inject()
    /**
     * Main-thread scope handed to the diagnostics dialog; the SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Runs after the drawer has closed, so navigation starts only once the close is finished.
     * Branches are checked in order: the pharmacy app, then fragment tabs, then activities and
     * special actions.
     */
    private fun handleItemClicked(activity: Activity) {
        val tab: MainActivity.Tab?

        if (mDrawerItemClickedId == R.id.navigation_cvs_pharmacy_app) {
            ApplicationUtility.openCVS(activity)
            mDrawerItemClickedId = 0
            return
        }

        // Only the profile item maps to a tab; every other id yields null and falls through to the
        // activity branches.
        tab = when (mDrawerItemClickedId) {
            R.id.navigation_profile -> MainActivity.Tab.PROFILE
            else -> null
        }

        if (tab != null) {
            mDrawerNavigationListener!!.navigateToFragment(tab)
            mDrawerItemClickedId = 0
            return
        }

        var targetActivityClass: Class<*>? = null

        if (mDrawerItemClickedId == R.id.navigation_mids) {
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_SUMMARY)
            targetActivityClass = SummaryActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_share_report) {
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_SHARE_REPORT)
            targetActivityClass = ShareActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_reminders) {
            targetActivityClass = RemindersActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_hypo_map) {
            targetActivityClass = HypoMapActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_shop) {
            // The shop item hands control to checkForRecent with a callback; the id is cleared
            // only inside that callback, and the early return skips the generic navigation below.
            ShipmentTrackingUtility.checkForRecent(mActivity) {
                // Logging runs first and sets mOrderHardwareStartTimestamp, so the event and the
                // Bundle carry the same timestamp.
                logOrderHardwareEvent()
                val data = Bundle()
                data.putString(
                    "post_en_order_hardware_start_timestamp",
                    mOrderHardwareStartTimestamp,
                )
                val orderHardwareFlow = mActivity.orderHardwareFlow(
                    FlowConstants.Source.OTHER,
                    false,
                )

                FlowCoordinator.start(orderHardwareFlow, mActivity, data)
                mDrawerItemClickedId = 0
            }
            return
        } else if (mDrawerItemClickedId == R.id.navigation_about) {
            targetActivityClass = AboutActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_help) {
            targetActivityClass = HelpActivity::class.java
        } else if (mDrawerItemClickedId == R.id.navigation_diagnostics) {
            diagnosticsUtil.getDiagnosticsFlowDialog(mActivity, activityScope).show()
            mDrawerItemClickedId = 0
            return
        } else if (mDrawerItemClickedId == R.id.navigation_dev) {
            targetActivityClass = DevActivity::class.java
        }

        // An id that matches no branch leaves the class null, so nothing is started.
        if (targetActivityClass != null) {
            mDrawerNavigationListener!!.navigateToActivity(targetActivityClass)
            mDrawerItemClickedId = 0
        }
    }

    private fun initialize(
        activity: AppCompatActivity,
        drawerNavigationListener: DrawerNavigationListener,
    ) {
        mActivity = activity
        mDrawerNavigationListener = drawerNavigationListener
        // These casts throw if the layout lacks drawer_layout or navigation_drawer or holds
        // another view type there; the toolbar cast is nullable, so a missing toolbar gives null.
        mDrawerLayout = activity.findViewById<View>(R.id.drawer_layout) as DrawerLayout

        mLeftDrawer = activity.findViewById<View>(R.id.navigation_drawer) as NavigationDrawer
        mToolbar = activity.findViewById<View>(R.id.toolbar) as Toolbar?

        mLeftDrawer.setOnClickListener(mLeftDrawerListener)
        mDrawerToggle = GarvelinActionBarToggle(
            activity,
            mDrawerLayout,
            mToolbar,
            R.string.open_drawer,
            R.string.close_drawer,
        )
        // Registering the toggle as a listener is what routes onDrawerClosed into
        // handleItemClicked; syncState then draws the indicator to match the drawer's current
        // state.
        mDrawerLayout.addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()

        // The navigation button acts as back only while the drawer indicator is off, which is when
        // switchToolbarIcon has installed the up arrow.
        mDrawerToggle.setToolbarNavigationClickListener {
            if (!mDrawerToggle.isDrawerIndicatorEnabled) {
                mDrawerNavigationListener!!.onDrawerBackPressed()
            }
        }
    }

    /**
     * Declared before the init block, so it is already set when initialize attaches it. Each click
     * updates the toolbar icon, records the item id and starts closing the drawer.
     */
    private val mLeftDrawerListener = View.OnClickListener { v ->
        switchToolbarIcon(mActivity)
        mDrawerItemClickedId = v.id
        mDrawerLayout.closeDrawer(mLeftDrawer)
    }

    private inner class GarvelinActionBarToggle(
        activity: Activity?,
        drawerLayout: DrawerLayout?,
        toolbar: Toolbar?,
        openDrawerContentDescRes: Int,
        closeDrawerContentDescRes: Int,
    ) :
        ActionBarDrawerToggle(
            activity,
            drawerLayout,
            toolbar,
            openDrawerContentDescRes,
            closeDrawerContentDescRes,
        ) {
        /**
         * Calling super first lets the toggle update its indicator before navigation runs.
         */
        override fun onDrawerClosed(view: View) {
            super.onDrawerClosed(view)
            handleItemClicked(mActivity)
        }
    }

    /**
     * Stamps the current time as an ISO 8601 GMT string and logs the order-hardware start event
     * with that time and a source property.
     */
    private fun logOrderHardwareEvent() {
        val properties = Properties()
        mOrderHardwareStartTimestamp =
            DateUtil.formatDateAsISO8601GmtString(Date())
        properties.put(
            EventLoggingConstants.EventProperty.POST_EN_ORDER_HARDWARE_START_TIMESTAMP.toString(),
            mOrderHardwareStartTimestamp,
        )
        properties.put(
            EventLoggingConstants.EventProperty.SOURCE_LOWERCASE.toString(),
            EventLoggingConstants.EventProperty.MORE,
        )
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_START, properties)
    }

    fun closeDrawer() {
        mDrawerLayout.closeDrawer(mLeftDrawer)
    }

    /**
     * Returns true when the toggle consumed the item, such as the home button opening or closing
     * the drawer.
     */
    fun drawerToggleOnOptionItemSelected(item: MenuItem?): Boolean {
        return mDrawerToggle.onOptionsItemSelected(item)
    }

    /**
     * Gets whether the navigation drawer is opened or closed.
     *
     * @return True when opened.
     */
    val isDrawerOpen: Boolean
        get() = mDrawerLayout.isDrawerOpen(mLeftDrawer)

    /**
     * Passes the new configuration to the drawer toggle.
     *
     * @param newConfig Config.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * Synchronizes the state of the navigation drawer.
     */
    fun onPostCreate() {
        // Called after the activity restores state so the indicator matches whether the drawer was
        // left open.
        mDrawerToggle.syncState()
    }

    fun showHypoMapIfProconnected(context: Context?) {
        // The non-null assertion throws on a null context.
        mLeftDrawer.showHypoMap(navigationUtil.shouldShowHypoMap(context!!))
    }

    /**
     * Tints the AppCompat back arrow with surfaceBackgroundPrimary using SRC_ATOP, which keeps the
     * arrow's shape but replaces its colour. When the up arrow is enabled, it turns off the drawer
     * indicator and installs this drawable; otherwise it restores the drawer indicator. The
     * non-null assertions throw on a null activity or a missing support action bar.
     */
    fun switchToolbarIcon(activity: AppCompatActivity?) {
        val drawable =
            ContextCompat.getDrawable(activity!!, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        drawable!!.setColorFilter(
            ContextCompat.getColor(activity, R.color.surfaceBackgroundPrimary),
            PorterDuff.Mode.SRC_ATOP,
        )
        if (mShowHomeAsUpEnabled) {
            mDrawerToggle.setDrawerIndicatorEnabled(false)
            val actionBar = activity.supportActionBar
            actionBar!!.setDisplayShowHomeEnabled(true)
            actionBar.setHomeAsUpIndicator(drawable)
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(true)
        }
    }

    fun updateNavigationDrawer() {
        mLeftDrawer.updateNavigationDrawer()
        // Refreshes the menu, then reapplies the hypo map visibility with the stored activity as
        // context.
        showHypoMapIfProconnected(mActivity)
    }

    fun showUpArrow(enabled: Boolean) {
        // Takes effect only at the next switchToolbarIcon call, which happens on a drawer item
        // click.
        mShowHomeAsUpEnabled = enabled
    }

    /**
     * Implemented by the host. handleItemClicked calls navigateToFragment and navigateToActivity,
     * and the toolbar navigation listener calls onDrawerBackPressed.
     */
    interface DrawerNavigationListener {
        fun startActivityWithIntent(intent: Intent)
        fun onDrawerBackPressed()
        fun navigateToFragment(tab: MainActivity.Tab)
        fun navigateToActivity(clazz: Class<*>)
    }

    /**
     * Placed last so that every property initializer above, including mLeftDrawerListener, has run
     * before the views are wired.
     */
    init {
        initialize(activity, drawerNavigationListener)
    }
}
