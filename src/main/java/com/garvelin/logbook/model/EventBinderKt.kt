/*
 * Adds an extension that wires an EditTextWithTitleField to a validity callback: on every text
 * change the text is parsed as a number, and the callback learns whether that number is non-zero.
 */
@file:JvmName("EventBinderKt")

package com.garvelin.logbook.model

import android.text.Editable
import android.text.TextWatcher
import com.garvelin.data.util.toStringWithDotSeparator
import com.garvelin.logbook.ui.EditTextWithTitleField

fun EditTextWithTitleField.attachValidator(validator: (Boolean) -> Unit) {
    addTextChangedListener(object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // When text is changed check if the event has a non-zero value
            val newValue = s?.toStringWithDotSeparator()?.let { it.toFloatOrNull() }
            // For example, "0" gives false, "abc" parses to null and gives false, and "2.5" gives
            // true.
            validator(newValue != null && newValue != 0.0f)
        }

        override fun afterTextChanged(s: Editable?) {
        }

    })
}
