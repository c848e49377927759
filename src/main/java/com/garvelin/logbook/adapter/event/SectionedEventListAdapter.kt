/*
 * Backs a ListView that mixes section header rows with medication rows, using a caller-supplied
 * list of ListItem entries in which each entry is either a divider carrying header text or a
 * medication. getView picks one of two layouts from the entry's view type and stores the found
 * child views in a MedicationRowHolder kept in the row's tag, so recycled rows skip the lookups.
 * Medication rows show the name, with the generic name underneath when it adds information, and
 * pass their medication to MedicationSelectedListener when tapped.
 */
package com.garvelin.logbook.adapter.event

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class SectionedEventListAdapter(private val context: Context,
                                private var listener: MedicationSelectedListener,
                                private var items: List<ListItem>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // Two view types (see getViewTypeCount) let the ListView recycle header rows only into
        // header rows and medication rows only into medication rows.
        return if (items[position].isDivider) ITEM_TYPE_HEADER else ITEM_TYPE_MEDICATION
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val type = getItemViewType(position)
        val holder: MedicationRowHolder
        val returnView: View
        // A fresh row inflates the layout for its type and fills only the holder fields that
        // layout contains; the others stay null, which is why binding uses safe calls.
        if (convertView == null) {
            holder = MedicationRowHolder()
            if (type == ITEM_TYPE_MEDICATION) {
                returnView = inflater.inflate(R.layout.insulin_list_item, parent, false)
                holder.title = returnView.findViewById(R.id.medication_name)
                holder.genericText = returnView.findViewById(R.id.generic_name)
                holder.container = returnView.findViewById(R.id.insulin_container)
                holder.mainContainer = returnView.findViewById(R.id.main_container)
            } else {
                returnView = inflater.inflate(R.layout.device_divider_item, parent, false)
                holder.headerText = returnView.findViewById(R.id.brand_name_text)
            }
            returnView.tag = holder
        } else {
            returnView = convertView
            // A recycled view always comes from the same view type, so its tag holds a holder with
            // the fields this branch needs.
            holder = returnView.tag as MedicationRowHolder
        }

        val item = items[position]

        if (type == ITEM_TYPE_MEDICATION) {
            val medication = getMedication(position)
            val medicationName = medication?.name
            var generic = if (medication?.medicationReference != null) medication.medicationReference.generic else null

            // The height is reset to the default on every bind because a recycled row may still
            // carry the taller 86dp height from an earlier long generic name.
            holder.mainContainer?.layoutParams = getParams(holder.mainContainer, ITEM_GARVELIN_HEIGHT)
            holder.title?.visibility = View.VISIBLE
            // When the medication has no name, the title falls back to the generic name.
            holder.title?.text = medicationName?:generic


            // The generic line is hidden when it is empty or would only repeat the title.
            if (generic.isNullOrEmpty() || generic == medicationName) {
                holder.genericText?.visibility = View.GONE
            } else {
                holder.genericText?.text = generic
                holder.genericText?.visibility = View.VISIBLE
                // Generic names over 60 characters get a taller row so the wrapped text fits.
                if (generic != null && generic.length > 60) {
                    holder.mainContainer?.layoutParams = getParams(holder.mainContainer, 86)
                }
            }
            returnView.setBackgroundColor(ContextCompat.getColor(context, R.color.surfaceBackgroundPrimary))

            // The listener receives this row's medication; the container, title and generic text
            // all share this handler, so a tap on any of them selects the same medication.
            val clickListener = View.OnClickListener { listener.medicationSelected(medication) }
            holder.mainContainer?.setOnClickListener(clickListener)
            holder.title?.setOnClickListener(clickListener)
            holder.genericText?.setOnClickListener(clickListener)
        } else {
            // Header rows show the divider's header text; a null header is formatted by %s as the
            // text "null".
            holder.headerText?.text = String.format("%s", item.header)
        }

        return returnView
    }

    /**
     * Only swaps the list reference; the ListView redraws after notifyDataSetChanged is called.
     */
    fun setItems(items: List<ListItem>) {
        this.items = items
    }

    private fun getMedication(position: Int): GKMedication? {
        return items[position].medicationFromItem
    }

    /**
     * Mutates and returns the view's existing layout params, which must be
     * RelativeLayout.LayoutParams. The height is given in dp and converted to pixels, e.g. 56dp at
     * density 2.0 becomes 112px.
     */
    private fun getParams(view: View?, height: Int): RelativeLayout.LayoutParams {
        val params = view?.layoutParams as RelativeLayout.LayoutParams
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), context.resources.displayMetrics).toInt()
        return params
    }

    /**
     * The medication constructor builds a selectable row and the String constructor builds a
     * divider; isDivider depends only on the type passed, not on which constructor was used.
     */
    class ListItem {

        var medicationFromItem: GKMedication? = null
            private set
        private var type: SectionedListItemType
        var header: String? = null
        private var name: String? = null

        constructor(medication: GKMedication, type: SectionedListItemType) {
            this.medicationFromItem = medication
            this.name = medication.getName()
            this.type = type
        }

        constructor(sectionName: String?, type: SectionedListItemType) {
            this.header = sectionName
            this.type = type
        }

        val isDivider: Boolean
            get() = type == SectionedListItemType.DIVIDER

        enum class SectionedListItemType {
            DIVIDER,
            ITEM
        }
    }

    private inner class MedicationRowHolder {
        var headerText: GarvelinTextView? = null
        var title: GarvelinTextView? = null
        var genericText: GarvelinTextView? = null
        var container: RelativeLayout? = null
        var mainContainer: RelativeLayout? = null
    }

    interface MedicationSelectedListener {
        fun medicationSelected(medication: GKMedication?)
    }

    companion object {
        // defining 2 item types: 1 for a  divider/section and the second for a medication
        private const val ITEM_TYPE_HEADER = 0
        private const val ITEM_TYPE_MEDICATION = 1
        /**
         * Default medication row height in dp, applied through getParams.
         */
        private const val ITEM_GARVELIN_HEIGHT = 56
    }
}
