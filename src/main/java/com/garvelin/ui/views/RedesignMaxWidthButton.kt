/*
 * Builds a full-width settings row with a title, an optional subtitle, an info icon and a switch
 * by inflating a layout into itself. Each setter finds its child view by id on every call. The
 * switch offers two hooks: a click hook for user taps and a checked-change hook that also reacts
 * to setSwitchIsChecked.
 */
package com.garvelin.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.ui.R

class RedesignMaxWidthButton
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : ConstraintLayout(context, attrs, defStyleAttr) {
        init {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            layoutInflater.inflate(R.layout.view_max_width_button_redesign, this, true)
        }

        fun setInfoIconOnClickListener(listener: OnClickListener) {
            findViewById<ImageView>(R.id.ivInfo).setOnClickListener(listener)
        }

        // Fires only when the switch itself is clicked, after it has toggled, so isChecked already
        // holds the new state.
        fun setOnButtonSwitchClickListener(listener: (SwitchCompat) -> Unit) {
            findViewById<SwitchCompat>(R.id.buttonSwitch).run {
                // The argument is the switch this listener was attached to, so the cast holds.
                setOnClickListener { listener(it as SwitchCompat) }
            }
        }

        // Unlike the click hook, this also fires when setSwitchIsChecked changes the state from
        // code.
        fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
            findViewById<SwitchCompat>(R.id.buttonSwitch).setOnCheckedChangeListener(listener)
        }

        fun setSubtitle(value: String) {
            findViewById<GarvelinTextView>(R.id.tvSubtitle).text = value
        }

        // GONE removes the subtitle from layout entirely instead of leaving blank space.
        fun setSubtitleIsVisible(value: Boolean) {
            findViewById<View>(R.id.tvSubtitle).visibility = if (value) VISIBLE else GONE
        }

        fun setSwitchIsChecked(value: Boolean) {
            findViewById<SwitchCompat>(R.id.buttonSwitch).isChecked = value
        }

        fun setTitle(value: String) {
            findViewById<GarvelinTextView>(R.id.tvTitle).text = value
        }
    }
