package com.garvelin.i18n

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.text.ParsePosition
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

/**
 * Stateless helpers; every call reads the current default locale, so results follow the locale in
 * force at call time.
 */
object InputUtility {

    /**
     * Returned by replaceDecimalSeparatorWithPeriod when its input is empty or cannot be parsed.
     */
    const val ZERO_DOUBLE = "0.0"

    /**
     * removeTrailingZero checks for this ending after converting its input to period form.
     */
    const val TRAILING_ZERO = ".0"

    const val COMMA_TRAILING_ZERO = ",0"
    /**
     * Lets NumberInputSuffixAdder choose the suffix from the parsed field value instead of using a
     * fixed string.
     */
    interface NumberInputSuffixListener {
        fun getSuffix(count: Double): String
    }

    /**
     * Works like String.trim (drops chars up to space from both ends), then keeps only the prefix
     * the locale parser accepts; e.g. "  12.5 kg" in a US locale becomes "12.5" because parsing
     * stops at index 4, and "kg" or "" becomes "".
     */
    fun trimNumber(numericString: String): String {
        var start = 0
        var end = numericString.length - 1

        var startProcessed = false
        while (start <= end) {
            // Walks from the front until a printable char is found, then switches to walking back
            // from the end.
            val charAt = numericString[if (startProcessed) end else start].code
            val processed = charAt <= ' '.code

            if (startProcessed) {
                if (processed) {
                    end--
                } else {
                    break
                }
            } else {
                if (processed) {
                    start++
                } else {
                    startProcessed = true
                }
            }
        }
        var numberString = numericString.subSequence(start, end + 1).toString()
        val parsePosition = ParsePosition(0)
        val format = NumberFormat.getInstance()
        format.parse(numberString, parsePosition)
        // A failed parse leaves the index at 0, so text with no leading number comes back empty.
        if (numberString.length != parsePosition.index)
            numberString = numberString.substring(0, parsePosition.index)
        return numberString
    }

    /**
     * Returns null when the field is blank or does not start with a number; grouping is honoured,
     * so "1,234.5" in a US locale gives 1234.5.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun getEditTextFloatObject(editText: EditText): Float? {
        val value = editText.text.toString()
        var floatValue: Float? = null
        val trimmedNumber = trimNumber(value)
        if (trimmedNumber.isNotEmpty()) {
            floatValue = NumberFormat.getInstance().parse(trimmedNumber).toFloat()
        }
        return floatValue
    }

    /**
     * Same as getEditTextFloatObject but returns 0f for blank or non-numeric text, so callers
     * cannot tell an empty field from a typed zero.
     */
    @Throws(ParseException::class)
    fun getEditTextFloat(editText: EditText): Float {
        val value = editText.text.toString()
        var floatValue = 0f
        val trimmedNumber = trimNumber(value)
        if (trimmedNumber.isNotEmpty()) {
            floatValue = NumberFormat.getInstance().parse(trimmedNumber).toFloat()
        }
        return floatValue
    }

    /**
     * Double counterpart of getEditTextFloatObject, with null for text that trims to nothing.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun getEditTextDoubleObject(editText: EditText): Double? {
        val value = editText.text.toString()
        var doubleValue: Double? = null
        val trimmedNumber = trimNumber(value)
        if (trimmedNumber.isNotEmpty()) {
            doubleValue = NumberFormat.getInstance().parse(trimmedNumber).toDouble()
        }
        return doubleValue
    }

    /**
     * Double counterpart of getEditTextFloat; blank or non-numeric text yields 0.0.
     */
    @Throws(ParseException::class)
    fun getEditTextDouble(editText: EditText): Double {
        val value = editText.text.toString()
        var doubleValue = 0.0
        val trimmedNumber = trimNumber(value)
        if (trimmedNumber.isNotEmpty()) {
            doubleValue = NumberFormat.getInstance().parse(trimmedNumber).toDouble()
        }
        return doubleValue
    }

    /**
     * Always prints exactly afterDecimal fraction digits via createNumberFormat; unlike
     * formatAndRoundNumber it sets no rounding mode and keeps the format's own one. Null gives "".
     */
    fun formatNumber(value: Double?, afterDecimal: Int): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = createNumberFormat(afterDecimal)
            return numberFormat.format(value)
        }
    }


    /**
     * Uses the locale's default NumberFormat, so grouping separators appear, e.g. 12345 prints as
     * "12,345" in a US locale.
     */
    fun formatNumber(value: Int?): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = NumberFormat.getInstance()
            return numberFormat.format(value)
        }
    }

    /**
     * removeTrailingZero drops a single ".0" ending, e.g. 3f with afterDecimal 1 gives "3.0" and
     * then "3".
     */
    @JvmStatic
    fun formatNumber(value: Float?, afterDecimal: Int, removeTrailingZero: Boolean = false): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = createNumberFormat(afterDecimal)
            var formattedNumber = numberFormat.format(value)
            if (removeTrailingZero) formattedNumber = removeTrailingZero(formattedNumber)
            return formattedNumber
        }
    }

    //value will be rounded half up
    //Eg: if the value = 4.615678434 and afterDecimal = 3 ,then output will be 4.616
    @JvmStatic
    fun formatAndRoundNumberAsFloat(value: Float?, afterDecimal: Int): Float {
        // Null gives 0f rather than an error.
        if (value == null) return 0f
        val roundedString = formatAndRoundNumber(value, afterDecimal, false)
        val defaultNumberFormat = LocaleUtility.getDecimalFormat("#.#")
        // Grouping is stripped before the decimal separator becomes a period; in the other order a
        // German "1.234,5" would lose its only period and read as 12345.
        val defaultFormattedString = roundedString
            .replace(defaultNumberFormat.decimalFormatSymbols.groupingSeparator.toString(), "")
            .replace(defaultNumberFormat.decimalFormatSymbols.decimalSeparator.toString(), ".")
        return defaultFormattedString.toFloat()
    }

    /**
     * Sets HALF_UP so a half digit always rounds away from zero, e.g. 2.25 with one decimal gives
     * "2.3".
     */
    @JvmStatic
    fun formatAndRoundNumber(
        value: Float?,
        afterDecimal: Int,
        removeTrailingZero: Boolean = false
    ): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = createNumberFormat(afterDecimal)
            numberFormat.roundingMode = RoundingMode.HALF_UP
            var formattedNumber = numberFormat.format(value)
            if (removeTrailingZero) formattedNumber = removeTrailingZero(formattedNumber)
            return formattedNumber
        }
    }

    /**
     * Double variant of the HALF_UP formatter, without the trailing-zero option.
     */
    fun formatAndRoundNumber(value: Double?, afterDecimal: Int): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = createNumberFormat(afterDecimal)
            numberFormat.roundingMode = RoundingMode.HALF_UP
            numberFormat.format(value)
        }
    }

    /**
     * Builds "0" followed by afterDecimal zeros, e.g. 2 gives "0.00": at least one integer digit
     * and exactly two fraction digits; zero or a negative count gives "0", an integer-only
     * pattern.
     */
    fun createNumberFormat(afterDecimal: Int): NumberFormat {
        val numberFormat = StringBuilder("0")
        if (afterDecimal > 0) {
            numberFormat.append('.')
            for (i in 0 until afterDecimal) {
                numberFormat.append('0')
            }
        }
        return LocaleUtility.getDecimalFormat(numberFormat.toString())
    }

    /**
     * "#.##" prints at most two fraction digits and omits trailing zeros, so 2.50 prints as "2.5"
     * and 2.0 as "2".
     */
    fun formatNumberTwoDecimalsOptional(value: Float?): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = LocaleUtility.getDecimalFormat("#.##")
            return numberFormat.format(value)
        }
    }

    /**
     * Same as formatNumberTwoDecimalsOptional, but removes any grouping separator the format
     * emits.
     */
    @JvmStatic
    fun formatNumberTwoDecimalOptionalWithoutThousandsSeparator(value: Float?): String {
        if (value == null) {
            return ""
        }
        val numberFormat = LocaleUtility.getDecimalFormat("#.##")
        return numberFormat.format(value)
            .replace(numberFormat.decimalFormatSymbols.groupingSeparator.toString(), "")
    }

    /**
     * At most one fraction digit, none when it would be zero.
     */
    fun formatNumberOneDecimalsOptional(value: Float?): String {
        return if (value == null) {
            ""
        } else {
            val numberFormat = LocaleUtility.getDecimalFormat("#.#")
            numberFormat.format(value)
        }
    }

    /**
     * Text that already holds a period is returned untouched; otherwise the locale parser reads it
     * and Double.toString writes it back, e.g. German "2,5" becomes "2.5" and "3" becomes "3.0".
     */
    @JvmStatic
    fun replaceDecimalSeparatorWithPeriod(quantity: String): String {
        val numberFormat = NumberFormat.getInstance()
        if (quantity.contains(".")) {
            return quantity
        } else {
            var parsedNumber = ZERO_DOUBLE
            // Empty or unparseable text falls through to ZERO_DOUBLE because the ParseException is
            // swallowed.
            if (quantity != "") {
                try {
                    val num: Number = numberFormat.parse(quantity) // this could contain a decimal
                    parsedNumber = num.toDouble().toString()

                } catch (e: ParseException) {
                }
            }
            return parsedNumber
        }
    }

    /**
     * Double.toString always writes a period, so the string overload hands the text back and the
     * same value is returned.
     */
    fun replaceDecimalSeparatorWithPeriod(quantity: Double): Double {
        return replaceDecimalSeparatorWithPeriod(quantity.toString()).toDouble()
    }

    @JvmStatic
    fun isNumeric(testString: String): Boolean {
        return NumberFormat.getInstance()
            .let { numFormat ->
                val pos = ParsePosition(0)
                numFormat.parse(testString, pos)
                testString.length == pos.index
            }
    }

    //get value including decimal separator based on Locale (German should be comma, English should be period)
    fun getValueWithValidDecimalSeparator(
        value: Float,
        roundNumber: Boolean = true,
        afterDecimal: Int = 1,
        decimalPattern: String = "#.#"
    ): String {
        // Grouping separators are removed from the result, so 1234.5 comes back as "1234.5" in a
        // US locale and 2.0 as "2" once the ".0" ending is dropped.
        val numberGroupingSeparator = DecimalFormatSymbols(
            Locale.getDefault().considerRtl()
        ).groupingSeparator
        val formattedNumber = if (roundNumber) {
            formatAndRoundNumber(value, afterDecimal)
        } else {
            formatNumber(value, afterDecimal)
        }

        return removeTrailingZero(formattedNumber, decimalPattern)
            .replace("$numberGroupingSeparator", "")
    }

    @JvmStatic
    fun removeTrailingZero(decimalNumber: String, decimalPattern: String = "#.#"): String {
        if (decimalNumber.isEmpty()) {
            return decimalNumber
        }
        val symbols = DecimalFormatSymbols(Locale.getDefault().considerRtl())
        val parsableString = decimalNumber
            .replace(symbols.groupingSeparator.toString(), "")
            .replace(symbols.decimalSeparator, '.')

        val decimalFormat = if (parsableString.endsWith(TRAILING_ZERO)) {
            LocaleUtility.getDecimalFormat("#")
        } else {
            LocaleUtility.getDecimalFormat(decimalPattern)
        }
        return decimalFormat.format(parsableString.toDouble())
    }

    /**
     * Grouping is removed; text that still holds the decimal separator is returned as is,
     * otherwise it is parsed and reformatted, which brings grouping back, e.g. US "1,234" gives
     * "1234" and then "1,234". Text without a leading number throws ParseException.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun replaceDecimalSeparatorBasedOnLocale(number: String): String {
        if (number.isEmpty()) {
            return ""
        }

        // Replace depending on decimal separator
        val curLocale = Locale.getDefault()
        val considerRtl = curLocale.considerRtl()
        val symbols = DecimalFormatSymbols(considerRtl)
        val decimalSeparator = symbols.decimalSeparator
        val groupingSeparator = symbols.groupingSeparator
        val convertedNumber = number.replace("$groupingSeparator", "")
        if (!convertedNumber.contains("$decimalSeparator")) {
            val numberFormat = NumberFormat.getInstance(considerRtl)
            val parsedNumber = numberFormat.parse(convertedNumber)
            return numberFormat.format(parsedNumber)
        } else {
            return convertedNumber
        }
    }

    @JvmStatic
    fun getWithDecimalSeparatorBaseOnLocale(number: String): String {
        if (number.isEmpty()) {
            return ""
        }

        // Replace depending on decimal separator
        val curLocale = Locale.getDefault()
        val considerRtl = curLocale.considerRtl()
        val symbols = DecimalFormatSymbols(considerRtl)
        val decimalSeparator = symbols.decimalSeparator
        val groupingSeparator = symbols.groupingSeparator
        val convertedNumber = number.replace(groupingSeparator, decimalSeparator)
        if (convertedNumber.contains("$decimalSeparator")) {
            return convertedNumber
        } else {
            val numberFormat = NumberFormat.getInstance(considerRtl)
            return numberFormat.format(convertedNumber.toDouble())
        }
    }


    /**
     * Formats rather than parses: with the default of one minimum digit, 3 prints as "3.0", while
     * 2.345 keeps its three digits.
     */
    @JvmStatic
    fun parseNumberBasedOnLocale(number: Number, minimumFractionDigits: Int = 1): String {
        val curLocale = Locale.getDefault()
        val considerRtl = curLocale.considerRtl()
        val numberFormat = NumberFormat.getInstance(considerRtl)

        numberFormat.minimumFractionDigits = minimumFractionDigits

        return numberFormat.format(number)
    }

    //removes the suffix while the field has focus and appends it again when focus is lost
    class NumberInputSuffixAdder : View.OnFocusChangeListener {
        /**
         * Fixed suffix, used only when suffixListener is null.
         */
        private var suffix: String
        private var suffixListener: NumberInputSuffixListener? = null
        /**
         * Needed to reach the input method service when the field gains focus.
         */
        private val context:Context

        constructor(context: Context, suffix: String) {
            this.suffix = suffix
            this.context = context
        }

        /**
         * Delegates with an empty fixed suffix, so the listener alone supplies the text.
         */
        constructor(context: Context,suffixListener: NumberInputSuffixListener?) : this(context,"") {
            this.suffixListener = suffixListener
        }

        /**
         * Views other than EditText are ignored.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                val filters = v.filters
                // Only the first NumberInputFilter is switched; it is enabled while editing and
                // disabled before setText adds the suffix, since filters also run on setText.
                for (filter in filters) {
                    if (filter is NumberInputFilter) {
                        filter.setEnabled(hasFocus)
                        break
                    }
                }
                val value = v.text.toString()
                // Cuts off any suffix, e.g. "12.5 kg" becomes "12.5".
                val trimmedNumber: String = trimNumber(value)
                if (hasFocus) {
                    v.setText(trimmedNumber)
                    val imm =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    // Unparseable or zero values, such as "0.00", clear the field instead of
                    // showing "0 kg".
                    var doubleValue = 0.0
                    if (trimmedNumber.isNotEmpty()) {
                        try {
                            doubleValue = NumberFormat.getInstance().parse(trimmedNumber).toDouble()
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                    if (doubleValue == 0.0) {
                        v.setText("")
                    } else {
                        var suffix: String
                        if (suffixListener != null) {
                            // The listener sees the parsed value, so the suffix can depend on the
                            // amount.
                            suffix = suffixListener!!.getSuffix(doubleValue)
                        } else {
                            suffix = this.suffix
                        }
                        v.setText(if (suffix.isEmpty()) trimmedNumber else "$trimmedNumber $suffix")
                    }
                }
            }
        }
    }

    /**
     * Rejects edits that would leave text outside the pattern built from the digit limits.
     */
    class NumberInputFilter(beforeDecimal: Int, afterDecimal: Int) : InputFilter {
        private val pattern: Pattern
        /**
         * Toggled by NumberInputSuffixAdder; while false every edit passes.
         */
        private var enabled = true

        init {
            pattern = buildPattern(beforeDecimal, afterDecimal)
        }

        //decimal input filter
        //@param digitsBeforeZero Maximum digits before separator
        //@param digitsAfterZero Maximum digits after separator. Use 0 to disable decimals
        private fun buildPattern(
            digitsBeforeZero: Int,
            digitsAfterZero: Int
        ): Pattern {
            // Both groups are optional and use {0,n}, so an empty field matches; either comma or
            // period is accepted as separator whatever the locale, and with digitsAfterZero 0 no
            // separator is allowed at all.
            val regex = StringBuilder()
            regex.append("(0|[[1-9]+[0-9]]{0,").append(digitsBeforeZero).append('}')
            val dcs = DecimalFormat().decimalFormatSymbols
            regex.append(")")
            if (digitsAfterZero > 0) {
                val decimalSeparator = dcs.decimalSeparator
                regex.append("?(").append("[,.]")
                    .append("[0-9]{0,").append(digitsAfterZero).append('}')
                    .append(")?")
            }
            val patternString = regex.toString()
            return Pattern.compile(patternString)
        }

        /**
         * Equality and hash both come from the pattern text plus the enabled flag, so they stay
         * consistent with each other.
         */
        override fun hashCode(): Int {
            return Objects.hash(pattern.pattern(), enabled)
        }

        override fun equals(other: Any?): Boolean {
            if (other?.javaClass != NumberInputFilter::class.java) {
                return false
            }
            if (other is NumberInputFilter) {
                return enabled == other.enabled && pattern.pattern() == other.pattern.pattern()
            }
            return false
        }

        /**
         * Returns the previous state so a caller can restore it.
         */
        fun setEnabled(enable: Boolean): Boolean {
            val prev = enabled
            enabled = enable
            return prev
        }

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            try {
                if (enabled) {
                    // Rebuilds the text as it would read after the edit: the kept prefix, the
                    // inserted source, then the rest after dend.
                    val keep = dest.subSequence(0, dstart).toString() +
                            source +
                            dest.subSequence(dend, dest.length)
                    if (!pattern.matcher(keep).matches()) {
                        // Returning the replaced range keeps the old text, cancelling the edit;
                        // e.g. with one decimal allowed, typing "3" after "12.5" gives "12.53",
                        // fails the match, and the empty range is returned.
                        return dest.subSequence(dstart, dend)
                    }
                }
            } catch (e: Exception) {
                // Any exception is printed and the edit is accepted, since null means "keep source
                // as is".
                e.printStackTrace()
            }
            return null
        }
    }
}
