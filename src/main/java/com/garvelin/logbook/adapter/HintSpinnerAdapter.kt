package com.garvelin.logbook.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

//Adapter for a Spinner whose first item is a disabled hint
class HintSpinnerAdapter(context: Context, objects: Array<Any>) : ArrayAdapter<Any>(
    context,
    R.layout.spinner_state_item,
    objects
) {
    private var hintTextColor = 0

    /**
     * The hint colour is resolved once, from the adapter's context, at construction.
     */
    init {
        setHintTextColor(R.color.onSurfaceTertiary)
    }

    private fun setHintTextColor(@ColorRes colorId: Int) {
        hintTextColor = ContextCompat.getColor(context, colorId)
    }

    /**
     * Only position 0 gets the hint colour, and only when the row view is a GarvelinTextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        if (position == 0) {
            if (v is GarvelinTextView) {
                v.setTextColor(hintTextColor)
            }
        }
        return v
    }

    /**
     * Disabling position 0 keeps the hint from being picked. Other positions keep the default
     * behaviour.
     */
    override fun isEnabled(position: Int): Boolean {
        return if (position == 0) {
            false
        } else super.isEnabled(position)
    }
}
