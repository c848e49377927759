/*
 * Shows a single-choice list of genders from GenderSelectionViewModel and writes the chosen one
 * back before the onboarding flow moves on. onCreate hands the intent to the view model, then
 * builds the inner Adapter, which reads the view model's current gender and gender list once to
 * find the starting row. Row clicks change the adapter's selectedIndex and enable Next. Next
 * copies the selection into the view model, logs an event and calls FlowCoordinator.proceed.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RadioButton
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.GenderSelectionViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.views.BottomButtonsWrapper
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class GenderSelectionActivity : LogbookBaseActivity() {

    private lateinit var listView: ListView

    private val viewModel: GenderSelectionViewModel by viewModel()

    /**
     * Gives the base activity the toolbar and Next button for skinning, looked up by id, so it
     * depends on setContentView having already run.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf<ViewGroup>(
            findViewById(R.id.toolbar),
            findViewById(R.id.btnNext)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender_selection_redesign)

        // This must come before the Adapter is built, because the Adapter's init reads
        // currentGender and genders from the view model.
        viewModel.setUp(intent)
        setUpToolbarTitle(R.string.complete_profile, isRedesign = isRedesign)

        listView = findViewById(R.id.listView)
        val adapter = Adapter()
        listView.adapter = adapter

        val btnNext = findViewById<BottomButtonsWrapper>(R.id.btnNext)
        // Next starts disabled when the stored gender was not found in the list, or was
        // NOT_SPECIFIED; only a row click turns it on.
        btnNext.isEnabled = adapter.selectedIndex != -1
        btnNext.setOnClickListener {
            // currentGender is assigned before logEvent and proceed run, so both come after the
            // view model holds the new choice.
            viewModel.currentGender = adapter.selection
            viewModel.logEvent()
            FlowCoordinator.proceed(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (skin is GarvelinSkin) {
            menuInflater.inflate((skin as GarvelinSkin).menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    /**
     * Keeps the single selected row index and binds each row's radio button to it, so at most one
     * row shows as checked.
     */
    private inner class Adapter : BaseAdapter() {

        private val gender: GKUser.Gender?
        private val genders: List<Pair<GKUser.Gender, String>>


        /**
         * Holds -1 for no selection, otherwise a valid index into genders; it changes only in init
         * and in a row click.
         */
        var selectedIndex: Int = 0
            private set

        /**
         * Requires selectedIndex to be at least 0; it is only read from the Next click, which can
         * only be enabled after a row is chosen.
         */
        val selection: GKUser.Gender
            get() = genders[selectedIndex].first

        override fun getCount(): Int {
            return genders.size
        }

        /**
         * Returns the display label of the pair, which getView puts in the row's text.
         */
        override fun getItem(position: Int): String {
            return genders[position].second
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ViewHolder {
            lateinit var lblText: GarvelinTextView
            lateinit var rdbCheck: RadioButton
        }

        private val inflater: LayoutInflater
        init {
            inflater = LayoutInflater.from(this@GenderSelectionActivity)
            this.gender = viewModel.currentGender
            this.genders = viewModel.genders

            // For example, with three genders and a current gender that equals the second pair's
            // gender, the loop stops at i = 1. A gender that is absent from the list leaves -1.
            selectedIndex = -1
            // NOT_SPECIFIED skips the search, so it stays unselected even if the list contains it.
            if (gender != GKUser.Gender.NOT_SPECIFIED) {
                for (i in genders.indices) {
                    if (genders[i].first == gender) {
                        selectedIndex = i
                        break
                    }
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val viewHolder: ViewHolder
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_radio_button_text, parent, false)
                viewHolder = ViewHolder()
                viewHolder.lblText = view.findViewById(R.id.lblTitle)
                // The ?. call skips hiding when the row layout has no lblSubtitle view.
                view.findViewById<View>(R.id.lblSubtitle)?.visibility = View.GONE

                viewHolder.rdbCheck = view.findViewById(R.id.rdbCheck)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }
            viewHolder.lblText.text = getItem(position)
            viewHolder.rdbCheck.isChecked = selectedIndex == position
            // Recycled rows move between positions, so the position is stored again on every bind
            // and the click listener reads it at click time.
            viewHolder.rdbCheck.tag = position
            viewHolder.rdbCheck.setOnClickListener {
                selectedIndex = viewHolder.rdbCheck.tag as Int
                // This findViewById belongs to the outer activity and looks up its Next button.
                findViewById<View>(R.id.btnNext).isEnabled = true
                // Rebinding all rows clears the check on the previously selected row.
                notifyDataSetChanged()
            }
            (viewHolder.rdbCheck.parent as View).setOnClickListener { viewHolder.rdbCheck.performClick() }
            return view!!
        }
    }
}
