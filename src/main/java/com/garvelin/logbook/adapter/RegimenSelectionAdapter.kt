/*
 * Backs a single-choice picker of three regimen titles read from string resources. The
 * constructor's type preselects the title that matches it, ignoring case; if nothing matches, no
 * row starts selected. Tapping a row toggles it, clears every other row, redraws the list and
 * reports the tapped regimen to the optional listener.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class RegimenSelectionAdapter
    (
    private val context: Context,
    type: String,
    private val mListener: RegimenSelected?
) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val mItems: List<Regimen> = getItems()

    class Regimen @JvmOverloads constructor(val title: String, var isSelected: Boolean = false)

    // Must stay below the mItems declaration, because property initializers and init blocks run in
    // source order and an earlier position would see an unset list.
    init {
        preselectItem(type)
    }

    private fun getItems(): List<Regimen> {
        return listOf(
            Regimen(context.getString(R.string.bolus)),
            Regimen(context.getString(R.string.basal)),
            Regimen(context.getString(R.string.premixed))
        )
    }

    private fun preselectItem(type: String) {
        val selected = mItems.firstOrNull {
            it.title.equals(type, ignoreCase = true)
        }

        selected?.let { it.isSelected = true }
    }

    private fun deselectOthers(regimen: Regimen) {
        mItems.filter { it != regimen }.forEach { it.isSelected = false }
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Regimen {
        return mItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val regimen = getItem(position)

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.regimen_picker_item, parent, false)

            holder = ViewHolder()
            holder.text = view.findViewById(R.id.regimenTextView)
            holder.checkMark = view.findViewById(R.id.checkMarkImage)

            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        holder.text!!.text = regimen.title

        holder.checkMark!!.visibility = if (regimen.isSelected) View.VISIBLE else View.INVISIBLE

        // Set on every bind so the listener acts on the regimen now shown, not one from an earlier
        // position.
        view.setOnClickListener {
            // Tapping the selected row clears it and leaves nothing selected. The listener still
            // receives that regimen, with isSelected false.
            regimen.isSelected = !regimen.isSelected
            deselectOthers(regimen)
            holder.checkMark?.let { checkMark ->
                checkMark.visibility = if (regimen.isSelected) View.VISIBLE else View.INVISIBLE
            }
            notifyDataSetChanged()
            mListener?.onRegimenSelected(regimen)
        }

        return view
    }

    private class ViewHolder() {
        var text: GarvelinTextView? = null
        var checkMark: ImageView? = null
    }

    interface RegimenSelected {
        fun onRegimenSelected(regimen: Regimen)
    }
}
