/*
 * Supplies a list view with medications to pick from: recently used medications come first, then
 * reference medications grouped by type, with editable custom entries when showCustoms is set. The
 * main list is built lazily on the first count, item or view request and cached in mMedications,
 * so setCustomMedicationName only has an effect if it is called before that first request.
 * Positions below the recent count index the recent list, and later positions are shifted into the
 * cached list. getView compares each row's heading with the previous row's heading to decide
 * whether to show a group header and whether the row is the editable custom entry. A selection,
 * made by a row click or the keyboard's done action, is reported through
 * MedicationSelectedListener.
 */
package com.garvelin.library.adapter

import android.content.Context
import android.content.res.Resources
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.util.isFromUsa
import com.garvelin.i18n.getTypeDisplayText
import com.garvelin.library.R
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.util.Logging
import java.sql.SQLException

/**
 * showRecents is read only during construction, so recent medications are loaded once and never
 * refreshed for the adapter's lifetime.
 */
class MedicationListAdapter(
    private val mActivity: GarvelinBaseActivity,
    private val medicationSelectedListener: MedicationSelectedListener,
    private val medicationType: MedicationConstants.MedicationType,
    private val showHeaders: Boolean,
    showRecents: Boolean,
    private val showCustoms: Boolean
) : BaseAdapter() {
    private val layoutInflater: LayoutInflater =
        mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val databaseHelper: GarvelinDatabaseHelper = mActivity.databaseHelper
    private val resources: Resources = mActivity.resources
    /**
     * Null means the list has not been built yet; initializeMedications uses that to run only
     * once.
     */
    private var mMedications: ArrayList<GKMedication>? = null
    /**
     * Becomes the name of every custom entry, but is read only when the list is first built.
     */
    private var customMedicationName = ""
    /**
     * Stays null when showRecents is false or the query failed, and then no positions are shifted
     * and no "recent" header appears.
     */
    private var recentMedications: List<GKMedication>? = null
    /**
     * Replaced with a fresh list on every setCustomMedicationName call.
     */
    private var stockMedications: MutableList<String>? = null

    init {
        if (showRecents) {
            recentMedications = getRecentMedications()
        }
    }

    /**
     * Loads non-soft-deleted medications through queryMedications keyed on "updatedAt", removes
     * duplicate and empty names, and caps the result at MAX_RECENTS.
     */
    private fun getRecentMedications(): MutableList<GKMedication>? {
        var recentMedications: MutableList<GKMedication>? = null
        try {
            val where = databaseHelper.injectableMedicationDao.queryBuilder().where()
                .eq("softDeleted", false)
            recentMedications = databaseHelper.queryMedications("updatedAt", false, where)
        } catch (e: SQLException) {
            logger.e("Error querying recent medications in database", e)
        }
        // The first occurrence of each name in query order is kept, and an empty name is always
        // dropped; for example, the names A, B, A, "", C become A, B, C.
        if (recentMedications != null) {
            val foundMedicationNames = HashMap<String, Boolean>()
            var i = 0
            while (i < recentMedications.size) {
                val medication = recentMedications[i]
                if (foundMedicationNames.containsKey(medication.name) || medication.name.isEmpty()) {
                    recentMedications.removeAt(i)
                    // After removeAt, the next element has moved into slot i, so stepping back
                    // keeps the following i++ from skipping it.
                    i--
                } else {
                    foundMedicationNames[medication.name] = true
                }
                i++
            }
            //  Only return at most 20 medications.
            while (recentMedications.size > MAX_RECENTS) {
                // Removes the element at index 20 until the size is 20; for example, 25 entries
                // lose five tail items and keep indices 0 to 19.
                recentMedications.removeAt(MAX_RECENTS)
            }
        }
        // Returns null when the query threw, which leaves the adapter without a recent section.
        return recentMedications
    }

    /**
     * Picks the custom entry's hint by the runtime class of the medication; any other class gets
     * an empty hint.
     */
    private fun getHintForMedicationType(medication: GKMedication): String {
        return when (medication) {
            is GKInjectableMedication -> resources.getString(R.string.add_new_injectable)
            is GKInsulin -> resources.getString(R.string.add_new_insulin)
            is GKOralMedication -> resources.getString(R.string.add_new_oral)
            else -> ""
        }
    }

    private fun initializeMedications() {
        // Once built, the list is never rebuilt, so later changes to customMedicationName or the
        // database are not reflected.
        if (mMedications != null) return
        mMedications = ArrayList()
        // Shared by every query below; it starts empty so the insulin loop adds nothing if its
        // query throws.
        var medications: List<GKMedicationReference> = arrayListOf()

        if (medicationType === MedicationConstants.MedicationType.INSULIN || medicationType === MedicationConstants.MedicationType.ALL) {
            val helper = DatabaseHelper.getHelper(mActivity)
            try {
                medications = helper.medicationReferenceDao.queryBuilder().where().eq(
                    "type",
                    GKMedicationReference.Type.INSULIN
                ).and()
                    .eq(
                        "softDeleted",
                        false
                    )
                    .query()
            } catch (e: SQLException) {
                logger.e(e.message)
            }

            val insulinType =
                MedicationConstants.MedicationType.INSULIN
            // The custom entry is added before the reference rows so it is the first row of its
            // group, which is where getView shows the editable field.
            if (showCustoms) {
                mMedications!!.add(
                    GKMedication.newInstance(
                        customMedicationName,
                        0.0,
                        insulinType.unitsConstant,
                        insulinType.typeConstant,
                        true
                    )
                )
            }
            for (med in medications) {
                // Passing the guid and the reference lets getView read the generic name through
                // medicationReference.
                mMedications!!.add(
                    GKMedication.newInstance(
                        med.brand, 0.0,
                        insulinType.unitsConstant, insulinType.typeConstant, med.guid,
                        med
                    )
                )
            }
        }
        if (medicationType === MedicationConstants.MedicationType.ORAL_INJECTABLE || medicationType === MedicationConstants.MedicationType.ALL) {
            // The user's country decides whether oral and injectable reference lists are read at
            // all.
            val isFromUsa = AppPreferences.getGKUser(mActivity).isFromUsa()

            val oralMeasurementType = MedicationConstants.MedicationType.ORAL
            if (isFromUsa) {
                //  Get oral reference medications from the database.
                val helper = DatabaseHelper.getHelper(mActivity)
                var readFromDatabase = false
                try {
                    medications = helper.medicationReferenceDao.queryBuilder().where().eq(
                        "type",
                        GKMedicationReference.Type.ORAL
                    ).and()
                        .eq(
                            "softDeleted",
                            false
                        )
                        .query()
                    readFromDatabase = true
                } catch (e: SQLException) {
                    logger.e(e.message)
                }

                if (showCustoms) {
                    mMedications!!.add(
                        GKMedication.newInstance(
                            customMedicationName,
                            0.0,
                            oralMeasurementType.unitsConstant,
                            oralMeasurementType.typeConstant, true
                        )
                    )
                }
                // Prevents iterating the list left over from the insulin query when this query
                // throws.
                if (readFromDatabase) {
                    for (med in medications) {
                        var medName = med.brand
                        if (medName == null || medName.isEmpty()) {
                            //  If there's no brand name, use the generic name.
                            medName = med.generic
                        }
                        mMedications!!.add(
                            GKMedication.newInstance(
                                medName, 0.0,
                                oralMeasurementType.unitsConstant,
                                oralMeasurementType.typeConstant, med.guid, med
                            )
                        )
                    }
                }
            } else {
                if (showCustoms) {
                    mMedications!!.add(
                        GKMedication.newInstance(
                            customMedicationName,
                            0.0,
                            oralMeasurementType.unitsConstant,
                            oralMeasurementType.typeConstant, true
                        )
                    )
                    val injectableType = MedicationConstants.MedicationType.INJECTABLE
                    mMedications!!.add(
                        GKMedication.newInstance(
                            customMedicationName,
                            0.0,
                            injectableType.unitsConstant,
                            injectableType.typeConstant, true
                        )
                    )
                }
            }

            val injectableMeasurementType =
                MedicationConstants.MedicationType.INJECTABLE
            // The injectable reference section runs only for the USA; the non-USA injectable
            // custom entry was already added above.
            if (isFromUsa) {
                var readFromDatabase = false
                try {
                    medications = databaseHelper.medicationReferenceDao.queryBuilder()
                        .where()
                        .eq("type", GKMedicationReference.Type.INJECTABLE)
                        .and()
                        .eq("softDeleted", false)
                        .query()
                    readFromDatabase = true
                } catch (e: SQLException) {
                    logger.e(e.message)
                }

                if (showCustoms) {
                    mMedications!!.add(
                        GKMedication.newInstance(
                            customMedicationName,
                            0.0,
                            injectableMeasurementType.unitsConstant,
                            injectableMeasurementType.typeConstant, true
                        )
                    )
                }
                // The flag again stops the previous query's results from being added under the
                // injectable type.
                if (readFromDatabase) {
                    for (med in medications) {
                        mMedications!!.add(
                            GKMedication.newInstance(
                                med.brand, 0.0,
                                injectableMeasurementType.unitsConstant,
                                injectableMeasurementType.typeConstant, med.guid, med
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Gathers the insulin, injectable and oral string arrays into one list for exact-name
     * comparison.
     */
    private fun initializeStockMedications() {
        stockMedications = ArrayList()
        stockMedications!!.addAll(resources.getStringArray(R.array.medications_insulin).toList())
        stockMedications!!.addAll(resources.getStringArray(R.array.medications_injectable).toList())
        stockMedications!!.addAll(resources.getStringArray(R.array.medications_oral).toList())
    }

    override fun getCount(): Int {
        // Calling getCount(mActivity) builds the main list if needed, then the recent rows are
        // added on top.
        return getCount(mActivity) + if (recentMedications != null) recentMedications!!.size else 0
    }

    override fun getItem(position: Int): Any {
        // The !! assertion makes an invalid position fail here instead of returning null.
        return getMedication(position)!!

    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var lastHeader: String? = null
        // A view that was not created by this adapter is not reused; a new row is inflated only
        // when convertView is null, and its holder is stored in the tag.
        var rowView = if (convertView is LinearLayout) convertView else null
        val holder: MedicationRowHolder = if (convertView == null) {
            rowView = layoutInflater.inflate(R.layout.medication_list_item, parent, false) as LinearLayout
            val newHolder = MedicationRowHolder()
            newHolder.headerTextView = rowView.findViewById(R.id.medication_header)
            newHolder.nameTextView = rowView.findViewById(R.id.medication_name)
            newHolder.nameEditText = rowView.findViewById(R.id.custom_medication_edit_text)
            newHolder.genericTextView = rowView.findViewById(R.id.generic_name)
            rowView.tag = newHolder
            newHolder
        } else {
            rowView?.tag as MedicationRowHolder
        }
        // The previous row's heading is recomputed the same way as the current one, so rows 0 to
        // size-1 of the recents share the "recent" label; for example, with 3 recents, row 3
        // compares its type text with that label and starts a new group.
        if (position > 0) {
            val lastMedication = if (recentMedications != null && position - 1 < recentMedications!!.size) {
                resources.getString(R.string.recent_events)
            } else {
                val last = getMedication(position - 1)
                if (last != null) last.getTypeDisplayText(mActivity) else null
            }
            lastHeader = lastMedication
        } else {
            // An empty previous heading makes row 0 always differ, so it gets a header whenever
            // headers are shown.
            lastHeader = ""
        }
        //  Get the data item for this position
        val medication = getMedication(position)!!
        val medicationName = medication.name
        val genericName = medication.medicationReference?.generic
        val medicationHeading = if (recentMedications != null) {
            if (position < recentMedications!!.size) {
                resources.getString(R.string.recent_events)
            } else {
                medication.getTypeDisplayText(mActivity)
            }
        } else {
            medication.getTypeDisplayText(mActivity)
        }

        // The comparison ignores case, so headings that differ only in letter case count as the
        // same group.
        if (showHeaders && !medicationHeading.equals(lastHeader, true)) {
            holder.headerTextView!!.visibility = View.VISIBLE
            holder.headerTextView!!.text = medicationHeading
        } else {
            holder.headerTextView!!.visibility = View.GONE
        }
        // Rows under the recent heading are excluded, so a recent medication is never shown as
        // editable even at the start of the section.
        if (showCustoms && medicationHeading != resources.getString(R.string.recent_events) && !medicationHeading.equals(
                lastHeader,
                true
            )
        ) {
            //  The first row of each medication group is the editable custom entry.
            holder.nameEditText!!.visibility = View.VISIBLE
            holder.nameTextView!!.visibility = View.GONE
            // Every branch sets text and visibility explicitly because recycled rows keep the
            // state of whatever row they showed before.
            holder.nameEditText!!.setText(medicationName)
            val hintForMedicationType = getHintForMedicationType(medication)
            holder.nameEditText!!.hint = hintForMedicationType
            holder.genericTextView!!.visibility = View.GONE
        } else {
            holder.nameEditText!!.visibility = View.GONE
            holder.nameTextView!!.visibility = View.VISIBLE
            holder.nameTextView!!.text = medicationName
            if (genericName != null) {
                // A row without a brand name shows the generic name in the main text view instead
                // of on a separate line.
                if (medicationName == null) {
                    holder.nameTextView!!.text = genericName
                    holder.genericTextView!!.visibility = View.GONE
                } else {
                    holder.genericTextView!!.text = genericName
                    holder.genericTextView!!.visibility = View.VISIBLE
                }
            } else {
                holder.genericTextView!!.visibility = View.GONE
            }
        }
        // The listener is reattached on every bind so it captures this row's medication. The done
        // action writes the typed text into the cached medication object itself before reporting
        // it. Returning false leaves the action unconsumed.
        holder.nameEditText!!.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId== EditorInfo.IME_ACTION_DONE){
                medication.name= holder.nameEditText!!.text.toString()
                medicationSelectedListener.medicationSelected(medication)
            }
            false
        }
        // A row tap reports the medication as it is, including a custom entry whose name has not
        // yet been confirmed with done.
        rowView!!.setOnClickListener{medicationSelectedListener.medicationSelected(medication)}

        return rowView!!
    }

    /**
     * A name that exactly matches a stock medication (case-sensitive) is ignored and leaves the
     * previous custom name in place.
     */
    fun setCustomMedicationName(medicationName: String) {
        initializeStockMedications()
        for (stockMedication in stockMedications!!) {
            if (medicationName == stockMedication) {
                return
            }
        }
        customMedicationName = medicationName
    }

    /**
     * Searches only the main list, not the recents, and returns the first entry whose name
     * matches, ignoring case. medicationName must be non-null once any entry with a name is
     * reached.
     */
    fun getItem(medicationName: String?): Any? {
        initializeMedications()
        for (med in mMedications!!) {
            if (med.name != null) {
                if (med.name.compareTo(medicationName!!, ignoreCase = true) == 0) {
                    return med
                }
            }
        }
        return null
    }

    /**
     * Forces the lazy build so callers never see an uninitialised list.
     */
    private fun getCount(context: Context): Int {
        initializeMedications()
        return mMedications!!.size
    }

    private fun getMedication(context: Context, position: Int): GKMedication? {
        initializeMedications()
        return mMedications!![position]
    }

    /**
     * Maps an adapter position to the right list; for example, with 3 recents, position 5 reads
     * index 2 of the main list.
     */
    private fun getMedication(position: Int): GKMedication? {
        return if (recentMedications != null) {
            if (position < recentMedications!!.size) {
                recentMedications!![position]
            } else {
                getMedication(mActivity, position - recentMedications!!.size)
            }
        } else {
            getMedication(mActivity, position)
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip repeated findViewById
     * calls.
     */
    private inner class MedicationRowHolder {
        var headerTextView: GarvelinTextView? = null
        var nameTextView: GarvelinTextView? = null
        var nameEditText: EditText? = null
        var genericTextView: GarvelinTextView? = null
    }

    interface MedicationSelectedListener {
        fun medicationSelected(medication: GKMedication?)
    }

    companion object {
        private val logger = Logging.getLoggerForThisClass()
        /**
         * The upper bound applied when trimming the recent list in getRecentMedications.
         */
        private const val MAX_RECENTS = 20
    }
}
