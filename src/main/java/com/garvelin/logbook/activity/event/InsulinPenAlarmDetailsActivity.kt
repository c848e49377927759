/*
 * Shows the details of one insulin pen alarm. onCreate inflates the layout, sets the toolbar title
 * and binds three text views. It then hands the launching intent to the view model and copies the
 * view model's title, date and text into those views.
 */
package com.garvelin.logbook.activity.event

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.InsulinPenAlarmDetailsViewModel
import com.garvelin.ui.utils.isRedesign
import org.koin.androidx.viewmodel.ext.android.viewModel

class InsulinPenAlarmDetailsActivity : LogbookBaseActivity() {

    private val viewModel: InsulinPenAlarmDetailsViewModel by viewModel()

    private lateinit var alarmTitle: GarvelinTextView
    private lateinit var alarmDate: GarvelinTextView
    private lateinit var alarmText: GarvelinTextView

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.insulin_pen_alarm_activity)

        setUpToolbarTitle(R.string.alarm_title, isRedesign = isRedesign)

        alarmDate = findViewById(R.id.alarmDate)
        alarmTitle = findViewById(R.id.alarmTitle)
        alarmText = findViewById(R.id.alarmText)

        // This must run before setUpUIElements, because that method only reads values the view
        // model derives here from the intent.
        viewModel.setUp(intent)
        setUpUIElements()
    }

    /**
     * The toolbar home arrow behaves like the back key; other items return false and are left
     * unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> false
    }

    private fun setUpUIElements() {
        // A null value leaves the layout's existing text in place rather than clearing it.
        viewModel.title?.let(alarmTitle::setText)
        viewModel.date?.let(alarmDate::setText)
        viewModel.text?.let(alarmText::setText)
    }
}
