/*
 * Lists the entries of an ordered string map as rows, with the key as the title and its value as
 * the subtitle. The keys are copied into a list when the adapter is made, which fixes the row
 * order and count. Each value is looked up in the map again whenever a row is bound.
 */
package com.garvelin.mids.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R

class TreatmentPlanUpdatesAdapter(
    private val mActivity: Activity,
    private val mDataMap: LinkedHashMap<String, String>
) : BaseAdapter() {
    private val mLayoutInflater: LayoutInflater
    /**
     * Copied in the map's insertion order; keys added to the map later are not shown.
     */
    private val mItems: MutableList<String> = ArrayList(mDataMap.keys)

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(index: Int): Any {
        return mItems[index]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val title: String = mItems[position]
        val holder: CompletedPlanItemHolder
        // A recycled view already carries its holder in its tag, so child views are looked up only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(
                R.layout.mids_treatment_plan_update_item,
                parent,
                false)
            holder = CompletedPlanItemHolder()
            holder.tvTitle = convertView.findViewById(R.id.item_title)
            holder.tvSubtitle = convertView.findViewById(R.id.item_subtitle)
            // This tag keeps the position the row was first inflated for, while the view id is
            // updated on every bind.
            holder.tvTitle!!.setTag(position)
            convertView!!.setTag(holder)
            convertView.setId(position)
        } else {
            holder = convertView.getTag() as CompletedPlanItemHolder
            convertView.setId(position)
        }
        holder.tvTitle!!.setText(title)
        holder.tvSubtitle!!.setText(mDataMap[title])
        return convertView
    }

    private class CompletedPlanItemHolder {
        internal var tvTitle: GarvelinTextView? = null
        internal var tvSubtitle: GarvelinTextView? = null
    }

    /**
     * Runs after the property initializers above, so the inflater is set before any getView call
     * can use it.
     */
    init {
        mLayoutInflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
