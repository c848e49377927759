/*
 * Backs a multiselect grid of hypo survey cells. Each item's enabled and selected flags choose its
 * bitmap and text color through fillCellItemView. getView refills a recycled
 * HypoSurveyCellItemView when it is given one. selectedItems builds new views for only the
 * selected cells, in list order.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.garvelin.library.adapter.MultiselectGridViewAdapter
import com.garvelin.library.ui.MultiselectGridView
import com.garvelin.logbook.R
import com.garvelin.logbook.survey.HypoSurveyCellItem
import com.garvelin.logbook.ui.HypoSurveyCellItemView
import java.io.Serializable

/**
 * mItems and mContext come from MultiselectGridViewAdapter. Every element must be a
 * HypoSurveyCellItem, or the casts below throw.
 */
class HypoSurveyAdapter(context: Context?, items: List<MultiselectGridView.MultiselectCellItem?>?) : MultiselectGridViewAdapter(context, items), Serializable {
    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any {
        return mItems[position]
    }

    /**
     * Builds new views on each access instead of reusing the grid's, so the result is independent
     * of what the grid shows.
     */
    val selectedItems: java.util.ArrayList<HypoSurveyCellItemView>
        get() {
            val itemsSelected = java.util.ArrayList<HypoSurveyCellItemView>()
            for (i in mItems.indices) {
                val item = mItems[i] as HypoSurveyCellItem
                if (item.isSelected) {
                    val innerView = HypoSurveyCellItemView(mContext)
                    fillCellItemView(mContext, innerView, item)
                    itemsSelected.add(innerView)
                }
            }
            return itemsSelected
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView as HypoSurveyCellItemView?
        if (view == null) {
            view = HypoSurveyCellItemView(mContext)
        }
        val item = mItems[position] as HypoSurveyCellItem
        fillCellItemView(mContext, view, item)
        return view
    }

    /**
     * The position doubles as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object {
        private const val serialVersionUID = 1L
        /**
         * A disabled item shows its disabled bitmap in gray even when marked selected. Enabled
         * items use the selected bitmap with the bgVeryHigh color, or the enabled bitmap in black.
         */
        fun fillCellItemView(context: Context, view: HypoSurveyCellItemView, item: HypoSurveyCellItem) {
            view.setText(item.descrption)
            if (item.isEnabled) {
                if (item.isSelected) {
                    view.setImage(item.selectedBitmap)
                    view.setTextColor(ContextCompat.getColor(context, R.color.bgVeryHigh))
                } else {
                    view.setImage(item.enabledBitmap)
                    view.setTextColor(Color.BLACK)
                }
            } else {
                view.setImage(item.disabledBitmap)
                view.setTextColor(Color.GRAY)
            }
        }
    }
}
