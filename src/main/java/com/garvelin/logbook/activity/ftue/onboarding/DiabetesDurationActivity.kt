/*
 * Shows the view model's duration strings as a single-choice radio list and keeps Next disabled
 * until a row is picked. When Next is tapped, the chosen string goes to viewModel.updateProfile
 * and then FlowCoordinator.proceed moves the flow on. The inner Adapter owns the selection as an
 * index. Tapping a radio button or its row sets that index, enables Next and redraws every row so
 * only one row shows checked. The view model's bundle and unit flag are also exposed to the flow.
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
import com.garvelin.logbook.flows.TimeOnTherapyChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.DiabetesDurationActivityViewModel

import flow.FlowCoordinator

import org.koin.androidx.viewmodel.ext.android.viewModel

class DiabetesDurationActivity : GarvelinBaseActivity(), TimeOnTherapyChecklist {

    private val viewModel: DiabetesDurationActivityViewModel by viewModel()

    private lateinit var listView: ListView
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diabetes_duration)

        listView = findViewById(R.id.listView)
        btnNext = findViewById(R.id.btnNext)

        setUpToolbarTitle(R.string.time_since_diagnosis, null, false, false)

        val adapter = Adapter()
        listView.adapter = adapter
        // Only a row tap enables Next, and that tap also sets the index, so selectedItem is not
        // null once the button can be clicked.
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            val selectedItem = adapter.selectedItem
            // The profile is updated before proceed is called, so the choice is stored before the
            // flow moves on.
            viewModel.updateProfile(selectedItem)
            FlowCoordinator.proceed(this)
        }
    }

    private inner class Adapter:BaseAdapter() {
        private val inflater = LayoutInflater.from(this@DiabetesDurationActivity)
        private val items = viewModel.durationItems
        /**
         * A value of -1 means nothing is chosen yet; selectedItem maps it to null.
         */
        private var selectedIndex = -1

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): String {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled through convertView, with the ViewHolder kept in the row's tag. The
         * subtitle is hidden only when a row is inflated, because recycled rows already have it
         * hidden.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var result = convertView
            val holder:ViewHolder
            if (result != null){
                holder = result.tag as ViewHolder
            } else {
                result = inflater.inflate(R.layout.list_item_text_radio_button, parent, false)
                holder = ViewHolder()
                holder.lblText = result.findViewById(R.id.lblTitle)
                result.findViewById<View>(R.id.lblSubtitle).visibility = View.GONE
                holder.rdbCheck = result.findViewById(R.id.rdbCheck)
                result.tag = holder
            }
            holder.lblText.text = getItem(position)
            // The checked state is rebuilt from selectedIndex on every bind, so a recycled row
            // never keeps a stale check.
            holder.rdbCheck.isChecked = selectedIndex==position
            // The position is stored on the radio button and read at click time, so the listener
            // always uses the row's current position.
            holder.rdbCheck.tag = position
            holder.rdbCheck.setOnClickListener {
                selectedIndex = holder.rdbCheck.tag as Int
                btnNext.isEnabled = true
                // Rebinding all rows clears the old check. For example, picking row 2 and then row
                // 0 sets selectedIndex to 0, and row 2 rebinds unchecked.
                notifyDataSetChanged()
            }
            (holder.rdbCheck.parent as View).setOnClickListener {
                holder.rdbCheck.performClick()
            }

            return result!!
        }

        inner class ViewHolder{
            lateinit var rdbCheck: RadioButton
            lateinit var lblText: GarvelinTextView
        }

        val selectedItem : String?
            get() = if(selectedIndex == -1) {
                null
            } else {
                items[selectedIndex]
            }
    }

    fun getMedicationProfileBundle(): Bundle {
        return viewModel.bundle
    }

    override val multipleUnitsOfMeasurePossible: Boolean
        get() = viewModel.multipleUnitsOfMeasurePossible
}
