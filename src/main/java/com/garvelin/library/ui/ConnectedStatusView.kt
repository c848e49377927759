/*
 * Status badge that pairs a coloured circle with a label for a ConnectedStatus value. Construction
 * inflates the layout into this view and binds its wrapper, image and text once. setStatus swaps
 * the drawable and the string, while show and hide toggle only the inner wrapper and leave this
 * view's own visibility unchanged.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvelin.library.R
import com.garvelin.library.enums.ConnectedStatus

class ConnectedStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val connectedStatusWrapper: ConstraintLayout
    private val connectedStatusImage: ImageView
    private val connectedStatusText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_connected_status, this, true)

        connectedStatusWrapper = findViewById(R.id.connectedStatusWrapper)
        connectedStatusImage = findViewById(R.id.connectedStatusImage)
        connectedStatusText = findViewById(R.id.connectedStatusText)
    }

    fun hide() {
        connectedStatusWrapper.visibility = View.GONE
    }

    /**
     * Each handled status sets the icon and the text together. Any value not listed falls to the
     * empty branch and leaves the previous icon and label showing.
     */
    fun setStatus(status: ConnectedStatus) {
        when (status) {
            ConnectedStatus.CONNECTED -> {
                connectedStatusImage.setImageResource(R.drawable.ic_circle_green)
                connectedStatusText.setText(R.string.connected)
            }
            // Disconnected and unpaired share one red icon and the same not-connected label, so
            // the two look the same here.
            ConnectedStatus.DISCONNECTED, ConnectedStatus.NOT_PAIRED -> {
                connectedStatusImage.setImageResource(R.drawable.ic_circle_red)
                connectedStatusText.setText(R.string.not_connected)
            }
            ConnectedStatus.PENDING -> {
                connectedStatusImage.setImageResource(R.drawable.ic_circle_orange)
                connectedStatusText.setText(R.string.pending)
            }
            // Recalled reuses the red circle and differs only by its label.
            ConnectedStatus.RECALLED -> {
                connectedStatusImage.setImageResource(R.drawable.ic_circle_red)
                connectedStatusText.setText(R.string.recalled)
            }
            ConnectedStatus.STANDBY -> {
                connectedStatusImage.setImageResource(R.drawable.ic_circle_purple)
                connectedStatusText.setText(R.string.standby)
            }
            else -> { /* no-op */ }
        }
    }

    fun show() {
        connectedStatusWrapper.visibility = View.VISIBLE
    }
}
