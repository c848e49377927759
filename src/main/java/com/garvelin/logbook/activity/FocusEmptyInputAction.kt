/*
 * Requests focus on the field at most once, and only while the given value is empty, using the
 * shared flag to record that the request happened.
 */
package com.garvelin.logbook.activity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class FocusEmptyInputAction(
    val editableUnitValue: String,
    val focusRequester: FocusRequester,
    val firstTimeFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (editableUnitValue.isEmpty() && firstTimeFocus.value) {
            focusRequester.requestFocus()
            // Clearing the flag makes every later call do nothing, even if the value is still
            // empty.
            firstTimeFocus.value = false
        }
    }
}
