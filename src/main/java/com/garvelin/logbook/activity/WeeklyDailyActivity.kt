/*
 * Shows the weekly or daily view, chosen by the "is_weekly" extra, by placing a
 * WeeklyDailyFragment in a content container under a toolbar inflated at runtime. onCreate copies
 * the "is_weekly", "date" and "weeklyTrendsTimestamp" extras into a fresh arguments bundle for the
 * fragment and picks the matching title string. The toolbar is added to the wrapper before
 * readAndApplySkin and the title setup run.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.WeeklyDailyFragment
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import java.util.Date

class WeeklyDailyActivity : LogbookBaseActivity() {

    private lateinit var contentWrapper: LinearLayout
    private var isWeekly: Boolean = false
    private var startDate: Date? = null

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_container)
        contentWrapper = findViewById(R.id.contentWrapper)
        rootView = contentWrapper
        showSyncingToast = true
        isWeekly = intent.getBooleanExtra("is_weekly", false)
        setupToolbar()
        // A missing date extra leaves startDate null, and that null is passed on unchanged in the
        // fragment arguments.
        startDate = intent.getSerializableExtra("date") as Date?
        val weeklyTrendsTimestamp = intent.getStringExtra("weeklyTrendsTimestamp")
        val fragment = instantiateFragment(this, WeeklyDailyFragment::class.java)
        // If no fragment can be created, nothing is added to the container and only the toolbar
        // shows.
        if (fragment != null) {
            val arguments = Bundle()
            arguments.putBoolean("is_weekly", isWeekly)
            arguments.putSerializable("date", startDate)
            arguments.putString("weeklyTrendsTimestamp", weeklyTrendsTimestamp)
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit()
        }

        readAndApplySkin()

        setUpToolbarTitle(
                if (isWeekly) R.string.weekly else R.string.daily,
                null,
                this.isRedesign,
                false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val skin = skin
        // Menu items are inflated only for a GarvelinSkin; other skins get no close button.
        if (skin is GarvelinSkin) {
            menuInflater.inflate(skin.menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes back and close returns to MainActivity, both returning true; any other item
        // returns false without calling the superclass handler.
        var superWasCalled = true
        when (item.itemId) {
            android.R.id.home -> activity.onBackPressed()
            R.id.closeButton -> goToMainScreen(MainActivity::class.java)
            else -> superWasCalled = false
        }

        return superWasCalled
    }

    private fun setupToolbar() {
        // Inflated with no parent, then inserted at index 0 so it becomes the wrapper's first
        // child, ahead of the content container.
        val toolbar = layoutInflater.inflate(R.layout.toolbar, null)
        contentWrapper.addView(toolbar, 0)
    }
}
