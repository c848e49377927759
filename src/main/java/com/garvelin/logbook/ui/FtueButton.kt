/*
 * Debounces clicks: any listener set on this button is wrapped so that taps arriving within a
 * second of the last accepted tap are dropped.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

import java.util.Date

class FtueButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    Button(context, attrs, defStyleAttr) {

    var lastClickTimestamp: Long = 0

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { view ->
            val timestamp = Date().time
            // if less than 1000ms passed since the last button click ignoring it
            if (timestamp - lastClickTimestamp > 1000) {
                listener?.onClick(this)
                // Only accepted clicks reset the window, so taps at 0, 800 and 1200 ms fire the
                // first and third.
                lastClickTimestamp = timestamp
            }
        }
    }

}
