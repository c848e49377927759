/*
 * Wraps an AlertDialog with two NumberPickers side by side, hours then minutes. Start values are
 * clamped into range, so 30 hours opens at 23 and -5 minutes at 0. OK passes the pickers' current
 * values and this wrapper to the listener; Cancel only closes.
 */
package com.garvelin.library.dialogs

import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog

/**
 * Picks an event's duration as hours (0-23) and minutes (0-59); OK hands both to the listener.
 */
class AddEventDurationPickerDialog(
    context: Context,
    private val listener: OnDurationSetListener,
    hours: Int,
    minutes: Int,
) {
    fun interface OnDurationSetListener {
        fun onDurationSet(dialog: AddEventDurationPickerDialog, hours: Int, minutes: Int)
    }

    private val hourPicker = NumberPicker(context).apply {
        minValue = 0
        maxValue = 23
        value = hours.coerceIn(0, 23)
    }

    private val minutePicker = NumberPicker(context).apply {
        minValue = 0
        maxValue = 59
        value = minutes.coerceIn(0, 59)
    }

    /**
     * The pickers and dialog are built in the constructor, so show only displays them.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(hourPicker)
            addView(minutePicker)
        })
        .setPositiveButton(android.R.string.ok) { _, _ ->
            listener.onDurationSet(this, hourPicker.value, minutePicker.value)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    fun show() = dialog.show()
}
