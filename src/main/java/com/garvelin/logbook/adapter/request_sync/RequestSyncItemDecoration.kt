/*
 * Paints a divider drawable across the list's width, inside its left and right padding.
 */
package com.garvelin.logbook.adapter.request_sync

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

// Draws the divider below header and device rows.
class RequestSyncItemDecoration(private val drawable: Drawable) : RecyclerView.ItemDecoration() {
    /**
     * onDrawOver runs after the children are drawn, so the divider is painted on top of them. No
     * getItemOffsets override reserves space, so the divider covers the top of whatever lies
     * below.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val viewHolder = parent.getChildViewHolder(child)
            if (viewHolder is RequestSyncListHeaderViewHolder || viewHolder is RequestSyncListDeviceViewHolder) {
                val params = child.layoutParams as RecyclerView.LayoutParams
                // For example, a child bottom of 200 with an 8 px bottom margin and a 2 px
                // intrinsic height gives a divider from 208 to 210.
                val dividerTop = child.bottom + params.bottomMargin
                val dividerBottom = dividerTop + drawable.intrinsicHeight
                drawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                drawable.draw(c)
            }
        }
    }
}
