package com.garvelin.logbook.utility

import com.garvelin.i18n.InputUtility
import com.garvelin.logbook.ui.EditTextWithTitleField

fun EditTextWithTitleField.updateTextIfDifferent(originalText: String?) {
  if (originalText != null && text.toString() != originalText) {
    setText(originalText)
  }
}

fun EditTextWithTitleField.updateTextIfDifferentValue(newFloat: Float?) {
  if (newFloat == null) {
    setText("")
  } else {
    val newFormattedText = InputUtility.getValueWithValidDecimalSeparator(newFloat)
    if (getText().isEmpty()) {
      setText(newFormattedText)
    } else {
      val formattedOriginalText = getText().toString()

      if (formattedOriginalText.toFloatLocaleSafe() != newFormattedText.toFloatLocaleSafe()) {
        setText(newFormattedText)
      } else {
        // keep the original text (that should include both more decimals and the separator char as the user wrote it)
      }
    }
  }
}
