/*
 * Shows a sectioned checkbox list of medications built from the view model, enabling Next whenever
 * at least one box is checked. Tapping Next calls FlowCoordinator.proceed and then logs an
 * enrollment event. A result from another screen can carry a list of medication guids, and each
 * matching item is checked. getMedicationBundle hands every checked item to the view model to
 * build a bundle. hasNextMedicationsScreen depends only on whether the launching intent has a
 * "nextMedication" extra.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import com.garvelin.data.models.MedicationListItem
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.FtueMedicationChecklist
import com.garvelin.logbook.ui.SectionedAdapter
import com.garvelin.logbook.viewmodel.ftue.onboarding.FtueMedicationsActivityViewModel
import com.garvelin.util.CollectionUtility

import flow.FlowCoordinator

import org.koin.androidx.viewmodel.ext.android.viewModel

class FtueMedicationsActivity : GarvelinBaseActivity(), FtueMedicationChecklist {

    private val viewModel: FtueMedicationsActivityViewModel by viewModel()

    private lateinit var adapter: Adapter
    private lateinit var listView: ListView
    private lateinit var btnNext: Button

    override val hasNextMedicationsScreen: Boolean
        get() = intent.getSerializableExtra("nextMedication") != null

    fun getMedicationBundle(): Bundle {
        // This reads the adapter, which is created in onCreate, so it can only be called after
        // onCreate has run.
        return viewModel.getMedicationBundle(adapter.allSelectedItems as ArrayList<MedicationListItem>)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results with extras and the saved-state list are applied. The checks are added
        // to the existing ones and never cleared.
        if(resultCode == RESULT_OK && data != null) {
            val extras = data.extras
            if(extras != null) {
                val savedStateList = extras.getStringArrayList("bundle_isi_medication_save_state_list")
                if(savedStateList != null) {
                    for (guid in savedStateList) {
                        adapter.checkItem(guid)
                    }
                    // Redraw the rows with the restored checks and enable Next as a tap would.
                    adapter.notifyDataSetChanged()
                    btnNext.isEnabled = adapter.hasCheckedItem()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ftue_medications)

        listView = findViewById(R.id.listView)
        btnNext = findViewById(R.id.btnNext)

        // The view model is set up from the intent before titleText is read and before the adapter
        // is built.
        viewModel.setup(intent)

        // Setup our toolbar
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.empty)
        toolbar.findViewById<GarvelinTextView>(R.id.toolbar_title).text = viewModel.titleText

        adapter = Adapter(this)

        listView.adapter = adapter
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            FlowCoordinator.proceed(this)
            viewModel.logEnrollmentEvent()
        }
    }

    private inner class Adapter(context: Context?): SectionedAdapter.CheckBoxes<MedicationListItem>(context) {

        /**
         * Every checkbox click recomputes the button state, so unchecking the last item disables
         * Next again.
         */
        override fun onCheckBoxClick(section: Int, index: Int, checked: Boolean) {
            btnNext.isEnabled = hasCheckedItem()
        }

        override fun initDataSource() {
            val medications = viewModel.getAllMedications()
            this.mSections = viewModel.getSectionTitle()
            // The section titles and item rows come from separate view model calls and are indexed
            // together as mItems[section][index].
            this.mItems = MedicationListItem.fromMedicationReference(medications)
        }

        fun checkItem(guid: String) {
            // Items are matched by their reference guid. The !! throws if any item in the list has
            // a null reference.
            checkItem(CollectionUtility.Predicate { item: MedicationListItem -> item.reference!!.guid == guid })
        }

        /**
         * Walks every section and index within mSelected's bounds and marks each match checked, so
         * duplicates are all checked. For example, a match at section 1, index 3 sets
         * mSelected[1][3] to true. It does not redraw the list, so the caller must call
         * notifyDataSetChanged.
         */
        private fun checkItem(predicate: CollectionUtility.Predicate<MedicationListItem>) {
            var s: Int
            s = 0
            while (s < mSelected.size) {
                var i: Int
                i = 0
                while (i < mSelected[s].size) {
                    if (predicate.apply(mItems[s][i])) {
                        mSelected[s][i] = true
                    }
                    ++i
                }
                ++s
            }
        }
    }
}
