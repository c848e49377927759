/*
 * Turns a list of patient adjustments into history entries through HistoryUtil and shows them as a
 * list with three row kinds. getItemViewType picks the kind from the position and the entry's
 * patient action, and getView inflates the matching layout, wraps it in a holder and fills it from
 * that same entry. The first position is always the header. Entries whose action is in
 * HistoryUtil's text-only list become alert rows, and the rest become dose rows.
 */
package com.garvelin.mids.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.util.HistoryUtil

class AdjustmentListAdapter(
    val context: Context,
    adjustmentList: List<GKPatientAdjustment>
) : BaseAdapter() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * getCount, getItem and every row read this list, so position 0 is shown as the header even
     * though it also holds an entry.
     */
    private val mEntries = HistoryUtil(context).getHistoryForProvidedAdjustments(adjustmentList)
    private val mTextOnlyPatientActions: List<String> = HistoryUtil.getTextOnlyPatientActions()

    /**
     * These codes are the values getItemViewType returns; the adapter framework needs them to run
     * from 0 up to one below ITEM_TYPE_COUNT, so a new row kind must also raise that count.
     */
    private var HEADER = 0
    private val ITEM = 1
    private val ALERT = 2
    private val ITEM_TYPE_COUNT = 3

    private fun inflateLayoutForType(type: Int, parent: ViewGroup?): View {
        val layout = if (type == HEADER) {
            R.layout.mids_adjustment_list_header
        } else if (type == ALERT) {
            R.layout.mids_adjustment_list_alert
        } else {
            R.layout.mids_adjustment_list_item
        }

        return mLayoutInflater.inflate(layout, parent, false)
    }

    override fun getCount(): Int = mEntries.size

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) HEADER else
            if (mTextOnlyPatientActions.contains(mEntries[position].patientAction)) ALERT else ITEM
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val type = getItemViewType(position)
        val item = mEntries[position]
        // A new view is inflated on every call, so each holder below is built for that view alone
        // and is never stored in a tag.
        val view = inflateLayoutForType(type, parent)

        if (type == ALERT) {
            val viewHolder = AlertItemViewHolder(view)
            var displayText: String

            // Generic alerts show their own stored details; other text-only actions show the
            // action's text, with the suspension type's text appended when one is set.
            if (item.patientAction == GKPatientAdjustment.PatientAction.ALERT.jsonValue) {
                displayText = item.alertDetails
            } else {
                displayText = HistoryUtil.getTextForPatientAction(context, item.patientAction)

                item.suspensionType?.let {
                    displayText += HistoryUtil.getTextForSuspensionType(context, it)
                }
            }

            viewHolder.dateValue.text = item.date
            viewHolder.patientAction.text = displayText

        } else if (type == ITEM) {
            val viewHolder = ItemViewHolder(view)

            // Only positive changes get an explicit plus sign: 2 shows as "+2", while -3 and 0
            // keep their own form.
            if (item.adjustment > 0) {
                viewHolder.adjustmentValue.text = "+${item.adjustment}"
            } else {
                viewHolder.adjustmentValue.text = "${item.adjustment}"
            }
            viewHolder.dateValue.text = item.date
            // The average is rounded to a whole number for display, so 7.5 shows as 8.
            viewHolder.avgFbgValue.text = Math.round(item.average).toString()
            viewHolder.newDoseValue.text = item.newDose.toString()
        }

        return view
    }

    override fun getItem(position: Int): HistoryUtil.MidsHistoryEntry = mEntries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = ITEM_TYPE_COUNT

    private class AlertItemViewHolder(view: View) {
        val dateValue: GarvelinTextView = view.findViewById(R.id.adjustmentDate)
        val patientAction: GarvelinTextView = view.findViewById(R.id.patientAction)
    }

    private class ItemViewHolder(view: View) {
        val dateValue: GarvelinTextView = view.findViewById(R.id.adjustmentDate)
        val newDoseValue: GarvelinTextView = view.findViewById(R.id.newDoseValue)
        val adjustmentValue: GarvelinTextView = view.findViewById(R.id.adjustmentValue)
        val avgFbgValue: GarvelinTextView = view.findViewById(R.id.avgFbgValue)
    }
}
