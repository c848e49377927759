/*
 * Item decoration that puts a divider under RecyclerView items but not under the last one.
 * getItemOffsets reserves space under each item except the adapter's last position. That space is
 * the divider height, or the override value on both top and bottom. onDraw then paints the
 * drawable into the bottom of that space for every attached child except the final one. It honours
 * clipToPadding for both the divider width and the clipping.
 */
package com.garvelin.ui.common.recyclerview

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

class DividerItemDecorationWithoutLast(
    private val divider: Drawable?,
    private val verticalSpacingOverride: Int? = null // Sets top and bottom spacing to the same override value if set
) : RecyclerView.ItemDecoration() {

    /**
     * Scratch rect reused by onDraw, so nothing is allocated per child.
     */
    private val bounds = Rect()

    /**
     * A null divider counts as zero height, so no space is reserved and nothing is drawn.
     */
    private val dividerHeight
        get() = divider?.intrinsicHeight ?: 0

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The adapter's last position gets no bottom space. With an override it keeps the top
        // spacing, so it stays evenly spaced from the item above.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            if (verticalSpacingOverride != null) {
                outRect.top = verticalSpacingOverride
            } else {
                outRect.setEmpty()
            }
        } else {
            // Example: with override 8 the offsets are top 8 and bottom 8. Without an override, a
            // 2px divider gives top 0 and bottom 2.
            outRect.set(0, verticalSpacingOverride ?: 0, 0, verticalSpacingOverride ?: dividerHeight)
        }
    }

    override fun onDraw(
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        canvas.save()

        // With clipToPadding the divider spans only the padded content width. The canvas is
        // clipped too, so dividers of partly scrolled children are not drawn over the padding.
        val (startX, endX) = if (parent.clipToPadding) {
                parent.paddingLeft to parent.width - parent.paddingRight
            } else {
                0 to parent.width
            }

        if (parent.clipToPadding) {
            canvas.clipRect(startX, parent.paddingTop, endX, parent.height - parent.paddingBottom)
        }

        // Skips the last attached child.
        for (index in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(index)
            parent.getDecoratedBoundsWithMargins(child, bounds)
            // Adding translationY keeps the divider on its child while animations move it. The
            // divider fills the last dividerHeight pixels of the decorated bounds.
            val endY = bounds.bottom + child.translationY.roundToInt()
            val startY = endY - dividerHeight
            divider?.setBounds(startX, startY, endX, endY)
            divider?.draw(canvas)
        }

        canvas.restore()
    }
}
