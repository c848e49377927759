/*
 * Supplies the first-run screen with its pager pages, sign-up button visibility and flags, and
 * does the preference setup when the screen starts. The base class returns empty pages and fixed
 * defaults, and subclasses choose the Garvelin or CRO variants by overriding the open members.
 * setUp reads the stored user only after any preference migration has run, and it resets the
 * meter-available flag every time it runs.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.garvelin.eventlogging.EventLogging
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.swiper.FtuePagerFragment
import com.garvelin.util.DateUtil
import com.garvelin.util.MockUtil
import com.urbanairship.UAirship
import com.urbanairship.Logger

import java.util.ArrayList
import java.util.Date

import app.preferences.AppPreferences

open class FtueActivityViewModel(val context: Context) : ViewModel() {

    var swipeCount = 0

    /**
     * The base class shows no pages; subclasses can override this with pagesGarvelin or pagesCro.
     * Each getter builds new fragments on every read.
     */
    open val pages: List<Fragment>
        get() = listOf()

    /**
     * Builds three pages in order: sync, insights and share; each uses a title string, an
     * illustration and a body string.
     */
    open val pagesGarvelin: List<Fragment>
        get() = ArrayList<Fragment>().apply {
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.sync_your_diabetes_devices),
                    R.drawable.sync_illustration_,
                    context.getString(R.string.easily_sync_data_connect_apps)
                )
            )
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.gain_actionable_insights),
                    R.drawable.insights_illustration_,
                    context.getString(R.string.view_trends_in_graphs)
                )
            )
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.share_data_with_your_care_team),
                    R.drawable.share_data_illustration_,
                    context.getString(R.string.your_data_is_securely_stored)
                )
            )
        }

    /**
     * Same three pages as pagesGarvelin, except that the first page uses the cro sync illustration.
     */
    open val pagesCro: List<Fragment>
        get() = ArrayList<Fragment>().apply {
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.sync_your_diabetes_devices),
                    R.drawable.sync_illustration_cro,
                    context.getString(R.string.easily_sync_data_connect_apps)
                )
            )
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.gain_actionable_insights),
                    R.drawable.insights_illustration_,
                    context.getString(R.string.view_trends_in_graphs)
                )
            )
            add(
                FtuePagerFragment.newInstance(
                    context.getString(R.string.share_data_with_your_care_team),
                    R.drawable.share_data_illustration_,
                    context.getString(R.string.your_data_is_securely_stored)
                )
            )
        }

    /**
     * Visible by default; a subclass can return getSignUpButtonVisibilityCRO instead to hide the
     * button.
     */
    open fun getSignUpButtonVisibility() = View.VISIBLE

    protected fun getSignUpButtonVisibilityCRO() = View.GONE

    /**
     * Writes false on every setUp call, overwriting any earlier stored value.
     */
    private fun configureMeterAvailable() {
        AppPreferences.setMeterAvailable(context, false)
    }

    open fun isUserDobSet() = true

    open fun isUserDobSetGarvelin() = true

    /**
     * True for a launcher start or one of three app-specific actions; for example MAIN with the
     * LAUNCHER category gives true, while MAIN without that category, or a null action, gives
     * false.
     */
    fun shouldFinish(intent: Intent): Boolean {
        val action = intent.action

        val hasActionMain = action == Intent.ACTION_MAIN
        val hasCategoryLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        val hasLauncherCategoryAndActionMain = (hasCategoryLauncher && hasActionMain)

        return (hasLauncherCategoryAndActionMain ||
            action == "garvelin_action_reminder" ||
            action == "garvelin_action_file_upload" ||
            action == "garvelin_action_sync_error"
            )
    }

    /**
     * True when generic enrollment data is stored or the enrollment-started flag is set; either
     * one alone is enough.
     */
    fun enrollmentHasStarted() = AppPreferences.getGenericEnrollmentData(context) != null ||
        AppPreferences.isEnrollmentStarted(context)

    /**
     * Stores the current time, as an ISO 8601 GMT string, as the enrollment start timestamp.
     */
    fun logSignupClicked() {
        AppPreferences.setEnrollmentStartedTimestamp(
            context,
            DateUtil.formatDateAsISO8601GmtString(Date())
        )
    }

    fun setUp() {
        // Migration runs at most once, guarded by the stored flag, and before the user is read
        // below.
        if (!AppPreferences.didMigratePrefs(context)) {
            AppPreferences.migratePrefs(context)
        }
        // Analytics are identified only when a stored user exists; with no user nothing is
        // initialised.
        AppPreferences.getGKUser(context)?.let { user ->
            EventLogging.initSegmentLoggingAndIdentify(context, user)
        }
        configureMeterAvailable()

        // Check if we're in a test environment.
        if (!MockUtil.isRunningTest()) {
            // Log Urban Airship channel ID
            Logger.info(
                "My Application Channel ID: " +
                    UAirship.shared().channel.id
            )
        }
    }
}
