/*
 * Fills two CustomMedicationOrInsulinAdapter lists, Recent and Custom, from the insulin or the
 * other-medication table, depending on the type in the arguments. Creating, editing or choosing an
 * item opens EventConfirmationActivity. Its result selects the returned medication, adds it to the
 * lists and can move the shared event date. Selection lives in selectedMedications, keyed by name;
 * checkbox changes, confirmation results, the MIDS checks and save all work from it, and save
 * writes every selected medication at one timestamp.
 */
package com.garvelin.logbook.fragment.event

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import com.garvelin.data.models.MedicationConstants
import com.garvelin.library.models.AddEvent
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.adapter.event.CustomMedicationOrInsulinAdapter
import com.garvelin.logbook.adapter.event.CustomMedicationOrInsulinAdapter.CustomInsulinItem
import com.garvelin.logbook.adapter.event.SectionedEventListAdapter
import com.garvelin.logbook.ui.event.SegmentedListView
import com.garvelin.mids.core.MidsManager
import java.sql.SQLException
import java.util.Date

/**
 * The add-event page for oral/injectable medication or insulin: the recently logged medications
 * (Recent) and the user's own ones (Custom, whose first row creates one), each with a checkbox.
 * A medication is confirmed on EventConfirmationActivity; the checked ones are saved at the shared
 * event date.
 */
class MedicationOrInsulinEventFragment : BaseEventFragment(), CustomMedicationOrInsulinAdapter.UpdateCallback,
    CustomMedicationOrInsulinAdapter.OnCheckedChangeListener, SectionedEventListAdapter.MedicationSelectedListener {

    companion object {
        /**
         * newInstance writes this key and medicationType reads it; a missing or foreign value
         * falls back to ORAL_INJECTABLE.
         */
        private const val ARG_MEDICATION_TYPE = "medicationType"
        /**
         * The request code for every confirmation launch, matched in onActivityResult.
         */
        private const val REQUEST_CONFIRM = 6
        /**
         * The most distinct names the Recent list shows.
         */
        private const val MAX_RECENTS = 10

        fun newInstance(type: MedicationConstants.MedicationType): MedicationOrInsulinEventFragment =
            MedicationOrInsulinEventFragment().apply {
                arguments = Bundle().apply { putSerializable(ARG_MEDICATION_TYPE, type) }
            }
    }

    private lateinit var segmentedListView: SegmentedListView
    private var recentAdapter: CustomMedicationOrInsulinAdapter? = null
    private var customAdapter: CustomMedicationOrInsulinAdapter? = null
    private var recentItems = mutableListOf<CustomInsulinItem>()
    private var customItems = mutableListOf<CustomInsulinItem>()
    private val tabs = intArrayOf(R.string.recent, R.string.custom)
    /**
     * Decides which adapter updateSelectedList resolves positions against.
     */
    private var customTabSelected = false

    /** Keyed by name, in selection order. */
    private val selectedMedications = LinkedHashMap<String, GKMedication>()

    private val medicationType: MedicationConstants.MedicationType
        get() = arguments?.getSerializable(ARG_MEDICATION_TYPE) as? MedicationConstants.MedicationType
            ?: MedicationConstants.MedicationType.ORAL_INJECTABLE

    fun isInsulin(): Boolean = medicationType == MedicationConstants.MedicationType.INSULIN

    /**
     * The MIDS message for the selected MIDS insulin's dose when it is outside the plan's safe
     * range, else -1.
     */
    val savingInsulinOutsideRangeRes: Int
        get() {
            val mids = MidsManager.sharedInstance()
            // Also -1 when the page is not for insulin or MIDS has no active plan.
            if (!isInsulin() || !mids.state.hasActivePlan()) return -1
            selectedMedications.values.forEach {
                val dose = it.value.toDouble()
                // Only selected medications matching the MIDS insulin are checked. The first
                // nonzero message wins; a message of 0 lets the loop go on.
                if (mids.isEqualToMidsInsulin(it.name) && mids.isOutsideSafeRangeOrAboveMax(dose)) {
                    val messageRes = mids.doseOutsideRangeMessage(dose)
                    if (messageRes != 0) return messageRes
                }
            }
            return -1
        }

    fun getIsOddDoseInSelectedMedication(): Boolean = selectedMedications.values.any {
        // The remainder test also flags fractional doses: 3 gives 1.0 and 2.5 gives 0.5, both odd,
        // while 4 gives 0.0.
        MidsManager.sharedInstance().isEqualToMidsInsulin(it.name) && it.value.toDouble() % 2 != 0.0
    }

    fun getIsMidsInsulinInSelectedMedication(): Boolean = selectedMedications.values.any {
        MidsManager.sharedInstance().isEqualToMidsInsulin(it.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_add_exercise, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        segmentedListView = view.findViewById(R.id.segmentedListView)
        setUpList()
    }

    private fun setUpList() {
        recentItems = savedItems(true)
        // Only the Custom list starts with a create row, labelled with the Custom string.
        customItems = savedItems(false).apply {
            add(0, CustomInsulinItem(getString(R.string.custom), CustomInsulinItem.ItemType.CREATE_CUSTOM, 0.0, CustomInsulinItem.DividerType.BOTTOM))
        }
        // Both adapters share this listener, which opens the confirmation in CREATE mode with an
        // empty medication of the page's kind.
        val createListener = View.OnClickListener { startConfirmation(newMedication(), EventConfirmationActivity.Mode.CREATE) }
        recentAdapter = CustomMedicationOrInsulinAdapter(requireActivity(), this, recentItems, createListener, this, this, true, isInsulin())
        customAdapter = CustomMedicationOrInsulinAdapter(requireActivity(), this, customItems, createListener, this, this, false, isInsulin())
        // Recent is shown first. Each tab change removes footers and swaps the adapter, and only
        // the Recent tab can show a footer.
        segmentedListView.init(tabs, R.string.recent, recentAdapter) { selectedTextResId ->
            segmentedListView.removeFooters()
            customTabSelected = selectedTextResId != R.string.recent
            if (!customTabSelected) {
                segmentedListView.setAdapter(recentAdapter)
                val type = if (isInsulin()) AddEvent.Type.INSULIN else AddEvent.Type.MEDICATION
                if (shouldShowFooter(recentAdapter!!, type)) showFooter(segmentedListView, type)
            } else {
                segmentedListView.setAdapter(customAdapter)
            }
        }
    }

    /** The logged medications of this page's kind, newest first, one row per name. */
    private fun savedItems(recents: Boolean): MutableList<CustomInsulinItem> {
        val helper = DatabaseHelper.getHelper(requireContext())
        val medications: List<GKMedication> = try {
            val builder = if (isInsulin()) helper.insulinDao.queryBuilder() else helper.otherMedicationDao.queryBuilder()
            // Newest update first, soft-deleted rows excluded; the Custom list also requires
            // manuallyEnteredText.
            val where = builder.orderBy("updatedAt", false).where().eq("softDeleted", false)
            if (!recents) where.and().eq("manuallyEnteredText", true)
            builder.query()
        } catch (e: SQLException) {
            logger.e("Error while building medication list", e)
            emptyList()
        }
        val items = mutableListOf<CustomInsulinItem>()
        // distinctBy keeps the first row per name, which in this order is the newest.
        for (medication in medications.distinctBy { it.name }) {
            items.add(CustomInsulinItem(medication, CustomInsulinItem.ItemType.NORMAL, medication.value.toDouble(),
                CustomInsulinItem.DividerType.NONE, selectedMedications.containsKey(medication.name)))
            // For Recent, building stops once MAX_RECENTS rows exist.
            if (recents && items.size == MAX_RECENTS) break
        }
        return items
    }

    private fun newMedication(): GKMedication = if (isInsulin()) GKInsulin() else GKOtherMedication()

    private fun startConfirmation(medication: GKMedication, mode: EventConfirmationActivity.Mode) {
        val intent = Intent(activity, EventConfirmationActivity::class.java).apply {
            putExtra("event", medication)
            putExtra("mode", mode)
            // The confirmation starts from the page's shared event date.
            putExtra("date", addEventInformation.date)
            putExtra("skin", skin)
        }
        startActivityForResult(intent, REQUEST_CONFIRM)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, a result without data, or a missing medication extra end here.
        if (requestCode != REQUEST_CONFIRM || data == null) return
        val medication = data.getParcelableExtra<GKMedication>("medication") ?: return
        (data.getSerializableExtra("new_time") as? Date)?.let { addEventInformation.date = it }
        select(medication, true)
        val item = CustomInsulinItem(medication, CustomInsulinItem.ItemType.NORMAL, medication.value.toDouble(),
            CustomInsulinItem.DividerType.NONE, true)
        recentAdapter?.addItemToTop(item)
        // Recent gets every confirmed medication; Custom gets only manually entered ones.
        if (medication.manuallyEnteredText) customAdapter?.addItemToTop(item)
        // 205: the confirmation screen's save saves the whole page.
        if (resultCode == 205) addEventActions.onSaveAll()
    }

    private fun select(medication: GKMedication, selected: Boolean) {
        if (selected) selectedMedications[medication.name ?: ""] = medication else selectedMedications.remove(medication.name ?: "")
        // Both adapters are updated, so the check shows in whichever tab is visible later.
        recentAdapter?.updateItem(medication, selected)
        customAdapter?.updateItem(medication, selected)
        updateSaveIcon()
    }

    override fun updateSelectedList(position: Int) {
        val adapter = if (customTabSelected) customAdapter else recentAdapter
        (adapter?.getItem(position) as? CustomInsulinItem)?.gKMedication?.let {
            startConfirmation(it, EventConfirmationActivity.Mode.EDIT_NO_DELETE)
        }
    }

    override fun onQuantityNotSet(gkMedication: GKMedication?) {
        gkMedication?.let { startConfirmation(it, EventConfirmationActivity.Mode.EDIT_NO_DELETE) }
    }

    override fun onCheckBoxChanged(checkBox: CompoundButton?, isChecked: Boolean) {
        val medication = checkBox?.tag as? GKMedication ?: return
        // isPressed separates a user tap from a check set in code, so the macro counter only
        // follows taps.
        if (checkBox.isPressed) macroCounterUpdateListener.onUpdateMacroCounter(medication, isChecked)
        select(medication, isChecked)
    }

    override fun medicationSelected(medication: GKMedication?) {
        medication?.let { startConfirmation(it, EventConfirmationActivity.Mode.ADD) }
    }

    override fun save(dateTime: Date?) {
        selectedMedications.values.forEach { medication ->
            try {
                // A guid that is set is cleared before createOrUpdate.
                if (medication.isGuidSet) medication.guid = ""
                // Every medication gets the same time: dateTime when given, otherwise the page's
                // shared date.
                medication.timestampGMT = dateTime ?: addEventInformation.date
                databaseHelper.createOrUpdate(activity, medication)
                addEventActions.onEventAdded(medication)
            } catch (e: SQLException) {
                logger.e(e.message)
                addEventActions.onSaveError()
            }
        }
    }

    override fun getTitle(): String? = getString(if (isInsulin()) R.string.insulin else R.string.medication)

    /**
     * Counts distinct names, since the selection is keyed by name.
     */
    override fun getNumberOfSelectedItems(): Int = selectedMedications.size

    override fun displayRequiredFieldError(): Boolean = false

    override fun updateSearchBar() {
        searchBarHost.searchBar.setHint(String.format(getString(R.string.search_bar_hint), getTitle()))
    }

    override fun exitFromSearchMode() {
        searchBarHost.searchBar.resetSearchBar()
        segmentedListView.exitFromSearchMode()
        updateSaveIcon()
    }

    override fun updateSaveIcon() = addEventActions.onUpdateSaveIcon()

    override fun updateListPadding(paddingBottom: Int) {
        // Only the bottom padding is kept; the other sides are set to 0.
        segmentedListView.setPadding(0, 0, 0, paddingBottom)
    }
}
