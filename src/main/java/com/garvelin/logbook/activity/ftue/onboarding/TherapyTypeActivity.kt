/*
 * Runs the onboarding step where the user picks a diabetes therapy from three checkbox sections:
 * insulin, medication, and "none of the above". The inner adapter reads its sections and items
 * from the view model and keeps the check states in mSelected, indexed by section and then by
 * item. The activity's properties and the Next handler read those states through adapter queries.
 * On Next, the screen may post a profile, then logs the selected type names and hands control to
 * FlowCoordinator.
 */
package com.garvelin.logbook.activity.ftue.onboarding

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.MedicationListItem
import com.garvelin.data.models.MedicationProfile.Therapy
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.TherapyTypeChecklist
import com.garvelin.logbook.ui.SectionedAdapter
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ftue.onboarding.TherapyTypeActivityViewModel
import flow.FlowCoordinator
import app.preferences.AppPreferences
import org.koin.androidx.viewmodel.ext.android.viewModel

@Suppress("RedundantVisibilityModifier")
class TherapyTypeActivity : GarvelinBaseActivity(),
    TherapyTypeChecklist {

    /**
     * These indices select rows of mSelected, and each item index within a row is fixed to one
     * type in getSelectedTypes and toMedicationProfileTherapy.
     */
    companion object {
        private const val INSULIN_SECTION = 0
        private const val MEDICATION_SECTION = 1
        private const val NONE_OF_THE_ABOVE_SECTION = 2
    }

    private val viewModel: TherapyTypeActivityViewModel by viewModel()
    private lateinit var listView: ListView
    private lateinit var btnNext: Button
    /**
     * Assigned in onCreate; reading hasTherapy or either bundle property before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: Adapter

    private fun hasBothTherapies(): Boolean {
        return adapter.hasInsulin() && adapter.hasMedication()
    }

    /**
     * Example: pens and pills checked gives (true, true), while only injectables checked gives
     * (false, false).
     */
    val typeSelectionBundle: Bundle
        get() = viewModel.getTypeSelectionBundle(adapter.hasInsulin(), hasBothTherapies())

    val updatedMedicationProfileBundle: Bundle
        get() =  viewModel.getUpdatedMedicationProfileBundle(adapter.toMedicationProfileTherapy())

    override val hasTherapy: Boolean
        get() = adapter.hasInsulin() || adapter.hasMedication()

    /**
     * True only while the stored preferred unit still equals the NOT_SET value.
     */
    override val multipleUnitsOfMeasurePossible: Boolean
        get() = AppPreferences.getPreferredUnitOfMeasure(this) == BloodGlucoseUnits.NOT_SET.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_therapy_type)
        listView = findViewById(R.id.listView)
        btnNext = findViewById(R.id.btnNext)

        // Runs before the adapter is built, because the adapter's initDataSource takes its
        // sections and items from the view model.
        viewModel.setup(intent)

        setUpToolbarTitle(R.string.diabetes_therapy, null, false, false)
        adapter = Adapter(this)
        listView.adapter = adapter

        // The button stays off until onCheckBoxClick finds a checked item.
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            // In this branch neither insulin nor medication is checked, so the posted array is
            // empty.
            if (!hasTherapy) {
                viewModel.postMedicationsProfile(adapter.toMedicationProfileTherapy())
            }
            viewModel.logEvent(adapter.getSelectedTypes())
            FlowCoordinator.proceed(this)
        }

    }

    private inner class Adapter(context: Context?) :
        SectionedAdapter.CheckBoxes<MedicationListItem>(context) {
        override fun initDataSource() {
            mSections = viewModel.sections
            mItems = viewModel.items
        }

        /**
         * The consistency rules are applied first, so the enabled state reflects the state after
         * any boxes have been cleared.
         */
        override fun onCheckBoxClick(section: Int, item: Int, checked: Boolean) {
            manageSelected(section, checked)
            btnNext.isEnabled = hasCheckedItem()
        }

        // Checking "none of the above" clears all therapy choices; any other choice clears "none of the above".
        private fun manageSelected(section: Int, checked: Boolean) {
            // Only items 0 and 1 of each therapy section are cleared, which matches the two types
            // that each section maps to below.
            if (section == NONE_OF_THE_ABOVE_SECTION && checked) {
                mSelected[INSULIN_SECTION][0] = false
                mSelected[INSULIN_SECTION][1] = false

                mSelected[MEDICATION_SECTION][0] = false
                mSelected[MEDICATION_SECTION][1] = false
            } else if (section != NONE_OF_THE_ABOVE_SECTION && mSelected[NONE_OF_THE_ABOVE_SECTION][0]) {
                mSelected[NONE_OF_THE_ABOVE_SECTION][0] = false
            }
            // Redraws the list so that boxes cleared in other sections show as unchecked.
            notifyDataSetChanged()
        }

        fun hasInsulin(): Boolean {
            return hasSelectionInSection(INSULIN_SECTION)
        }

        fun hasMedication(): Boolean {
            return hasSelectionInSection(MEDICATION_SECTION)
        }

        /**
         * Labels follow a fixed section-then-item order. For example, pump and pills checked gives
         * ["pump", "pills"].
         */
        internal fun getSelectedTypes(): Array<String> {
            val selectedTypes = mutableListOf<String>()
            if (mSelected[INSULIN_SECTION][0]) {
                selectedTypes.add("pens")
            }
            if (mSelected[INSULIN_SECTION][1]) {
                selectedTypes.add("pump")
            }
            if (mSelected[MEDICATION_SECTION][0]) {
                selectedTypes.add("pills")
            }
            if (mSelected[MEDICATION_SECTION][1]) {
                selectedTypes.add("injectables")
            }
            if (mSelected[NONE_OF_THE_ABOVE_SECTION][0]) {
                selectedTypes.add("none")
            }
            return selectedTypes.toTypedArray()
        }

        /**
         * Pens and pump together give one INSULINS entry. For example, pens, pump and injectables
         * give [INSULINS, NON_INSULIN_INJECTABLES], and nothing checked gives an empty array.
         */
        fun toMedicationProfileTherapy(): Array<Therapy?> {
            val therapies = mutableListOf<Therapy>()

            if (hasInsulin()) {
                therapies.add(Therapy(Therapy.Type.INSULINS))
            }
            if (mSelected[MEDICATION_SECTION][0]) {
                therapies.add(Therapy(Therapy.Type.PILLS))
            }
            if (mSelected[MEDICATION_SECTION][1]) {
                therapies.add(Therapy(Therapy.Type.NON_INSULIN_INJECTABLES))
            }

            // Every therapy built in one call gets the current time.
            therapies.forEach { it.setTimestampToNow() }

            return therapies.toTypedArray<Therapy?>()
        }
    }
}
