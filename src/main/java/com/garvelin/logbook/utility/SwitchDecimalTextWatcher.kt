/*
 * Rewrites an EditText's content as the user types, turning the default locale's grouping
 * separator into its decimal separator so that either key produces a decimal point.
 */
package com.garvelin.logbook.utility

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.text.DecimalFormat
import java.text.NumberFormat

class SwitchDecimalTextWatcher(private val affectedEditText: EditText) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
  }

  override fun onTextChanged(originalS: CharSequence?, start: Int, before: Int, count: Int) {
    val inputedText = originalS.toString()

    if (inputedText.isNotEmpty()) {
      val decimalFormat = NumberFormat.getInstance() as DecimalFormat
      val decimalIn = decimalFormat.decimalFormatSymbols.decimalSeparator
      // A whitespace grouping separator is replaced by the counterpart of the decimal separator
      val groupingIn = decimalFormat.decimalFormatSymbols.groupingSeparator.takeUnless { it.isWhitespace() }
          ?: when (decimalIn) {
            '.' -> ','
            ',' -> '.'
            else -> decimalFormat.decimalFormatSymbols.groupingSeparator
          }

      // For example, with '.' as the decimal and ',' as the grouping separator, typing "1,5"
      // becomes "1.5".
      val processedText = inputedText.replace(
          groupingIn,
          decimalIn
      )

      // Without this check, setText would run this watcher again whenever it is attached to the
      // same field; on the second pass nothing changes, so the loop ends.
      if (processedText != inputedText) {
        val cursorPos = affectedEditText.selectionStart
        affectedEditText.setText(processedText)
        // One character is swapped for one, so the length is unchanged and the old cursor offset
        // stays in range.
        affectedEditText.setSelection(cursorPos)
      }
    }
  }

  override fun afterTextChanged(s: Editable?) {
  }
}
