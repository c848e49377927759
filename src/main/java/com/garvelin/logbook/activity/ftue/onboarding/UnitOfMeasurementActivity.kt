/*
 * Lets the user choose one unit of measurement from the strings in viewModel.items and then
 * continue. The inner Adapter draws each string as a row with a radio button and keeps the single
 * chosen index. The Next button starts disabled and becomes enabled only from a radio click. Its
 * click passes the chosen string to viewModel.updatePreferences and then calls
 * FlowCoordinator.proceed.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.UnitOfMeasurementActivityViewModel
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class UnitOfMeasurementActivity : GarvelinBaseActivity() {

    private val viewModel: UnitOfMeasurementActivityViewModel by viewModel()

    private lateinit var listView: ListView
    private lateinit var btnNext: Button

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_of_measurement)

        listView = findViewById(R.id.listView)
        btnNext = findViewById(R.id.btnNext)

        setUpToolbarTitle(R.string.unit_of_measurement, null, isRedesign, false)

        val adapter = Adapter()
        listView.adapter = adapter

        // Enabled once a unit has been picked in the list
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            // getSelection indexes with selectedIndex, which is -1 until a radio click; btnNext
            // stays disabled until that click, so the index here always points at a real row.
            val selection = adapter.getSelection()
            // The choice is handed to the view model before FlowCoordinator.proceed runs.
            viewModel.updatePreferences(selection)
            FlowCoordinator.proceed(this)
        }
    }

    private inner class Adapter : BaseAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(this@UnitOfMeasurementActivity)
        /**
         * Read once, when onCreate builds the adapter.
         */
        private val items: Array<String> = viewModel.items
        /**
         * -1 means nothing is chosen yet; no position equals it, so every radio starts unchecked.
         */
        private var selectedIndex = -1

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): String {
            return items[position]
        }

        /**
         * The row position doubles as its id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled. A reused convertView brings its ViewHolder in its tag, so only new
         * rows are inflated and have their subtitle hidden.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var itemView = convertView
            val holder: ViewHolder
            if (itemView != null) {
                holder = itemView.tag as ViewHolder
            } else {
                itemView = inflater.inflate(R.layout.list_item_text_radio_button, parent, false)
                holder = ViewHolder()
                holder.lblText = itemView.findViewById(R.id.lblTitle)
                itemView.findViewById<View>(R.id.lblSubtitle).visibility = View.GONE
                holder.rdbCheck = itemView.findViewById(R.id.rdbCheck)

                itemView.tag = holder
            }

            holder.lblText.text = getItem(position)

            // Recomputed on every bind because a recycled view may still show the checked state of
            // the row it drew before.
            holder.rdbCheck.isChecked = selectedIndex == position
            holder.rdbCheck.tag = position
            holder.rdbCheck.setOnClickListener {
                // The listener reads the position stored in the tag during this bind.
                selectedIndex = holder.rdbCheck.tag as Int
                btnNext.isEnabled = true
                // Rebinds the visible rows so only the new choice stays checked. For example,
                // after row 0 is chosen, tapping row 2 sets selectedIndex to 2, and rebinding row
                // 0 unchecks it.
                notifyDataSetChanged()
            }

            // Tapping anywhere on the row selects its radio button
            (holder.rdbCheck.parent as View).setOnClickListener { holder.rdbCheck.performClick() }
            // itemView is set in both branches, so the non-null assertion always holds.
            return itemView!!
        }

        fun getSelection(): String {
            return items[selectedIndex]
        }

        inner class ViewHolder {
            lateinit var lblText: GarvelinTextView
            lateinit var rdbCheck: RadioButton
        }
    }
}
