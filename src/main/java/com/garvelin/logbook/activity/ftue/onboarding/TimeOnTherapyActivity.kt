/*
 * Runs the onboarding step that asks when the user started each drug, with each row filled in
 * through a popup. The adapter shows one section whose items come from the view model. Next is
 * enabled only once no row is left without a selection. On Next, the chosen values go to
 * viewModel.updateProfile before FlowCoordinator moves on, and the unit-of-measure answer is
 * delegated to the view model.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.garvelin.data.models.MedicationListItem
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.TimeOnTherapyChecklist
import com.garvelin.logbook.ui.SectionedAdapter
import com.garvelin.logbook.viewmodel.ftue.onboarding.TimeOnTherapyActivityViewModel
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class TimeOnTherapyActivity : GarvelinBaseActivity(),
    TimeOnTherapyChecklist {
    private val viewModel: TimeOnTherapyActivityViewModel by viewModel()
    private lateinit var listView: ListView
    private lateinit var btnNext: Button

    override val multipleUnitsOfMeasurePossible: Boolean
        get() = viewModel.multipleUnitsOfMeasurePossible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_on_therapy)
        listView = findViewById(R.id.listView)
        btnNext = findViewById(R.id.btnNext)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The action bar title is blanked so that only the heading in the custom toolbar_title
        // view shows.
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(R.string.empty)
        }

        val toolbarTitleText = toolbar.findViewById<GarvelinTextView>(R.id.toolbar_title)
        toolbarTitleText.setText(R.string.select_time_on_therapy)

        // Must run before the adapter is built, because initDataSource reads viewModel.items.
        viewModel.setup(intent)

        val adapter = Adapter(this)
        listView.adapter = adapter

        // The button stays off until onSelectionChanged finds that every row has a value.
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            adapter.fillMedicationProfile()
            FlowCoordinator.proceed(this)
        }
    }

    /**
     * The popup resource id comes from the view model's constant, so the list and the view model
     * agree on the choices offered.
     */
    private inner class Adapter(context: Context?) : SectionedAdapter.Popups<MedicationListItem>(
        context,
        TimeOnTherapyActivityViewModel.POPUP_RES_ID
    ) {

        override fun initDataSource() {
            // There is a single section, so all drugs sit under this one heading.
            mSections = arrayOf(getString(R.string.when_did_you_start_on_this_drug))
            mItems = viewModel.items
        }

        override fun onSelectionChanged(section: Int, item: Int) {
            // This check runs after every pick. For example, with 3 drugs and 2 chosen, Next stays
            // disabled.
            btnNext.isEnabled = !hasUnselectedItem()
        }

        /**
         * Called only from the Next click, so the profile gets the full set of selections at once.
         */
        fun fillMedicationProfile() {
            viewModel.updateProfile(itemsWithSelection)
        }
    }
}
