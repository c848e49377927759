/*
 * Formats phone digits in an editable field as they are typed, following a per-country mask, and
 * draws that country's dialing prefix inside the start padding. The Watcher catches each edit and
 * calls applyMask, which pulls out the digits, rebuilds the text from the mask and moves the
 * cursor. setMask ties these together: it stores the mask, recomputes the prefix and padding, caps
 * the length with a filter and reformats the current text. onDraw paints the prefix that
 * setPhonePrefix measured, and getPhoneNumber and isPhoneNumberValid read the formatted text back.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet

import com.garvelin.ui.views.isRtl


class PhoneEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : FtueEditText(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Sentinel for originalLeftPadding meaning the starting padding has not been captured yet.
         */
        const val NO_PADDING = -1
    }

    /**
     * In a mask each 'x' is a digit slot and every other character is a literal separator; an
     * empty mask means no formatting and no length cap, while the prefix is still drawn and
     * returned by getPhoneNumber.
     */
    enum class PhoneMask(val mask: String, val prefix: String) {
        NONE("", ""),
        USA(mask = "xxx-xxx-xxxx", prefix = "+1"),
        CAN(mask = "", prefix = "+1"),
        DEU(mask = "", prefix = "+49"),
        FRA(mask = "", prefix = "+33"),
        GBR(mask = "", prefix = "+44"),
        GRC(mask = "x xxx xxxx", prefix = "+30 21"),
        ESP(mask = "", prefix = "+34"),
        HRV(mask = "xx xxx xxxx", prefix = "+385"),
        TUR(mask = "xxx xxx xxxx", prefix = "+90"),
        ITA(mask = "", prefix = "+39"),
        POL(mask = "xxxxxxxxx", prefix = "+48"),
        SVK(mask = "", prefix = "+421"),
        FIN(mask = "", prefix = "+358"),
        NLD(mask = "xx xxxxxxxx", prefix = "+31"),
        DNK(mask = "xx xx xx xx", prefix = "+45"),
        CZE(mask = "xxx xxx xxx", prefix = "+420"),
        NOR(mask = "xx xx xx xx", prefix = "+47"),
        SWE(mask = "xxx xxx xxx", prefix = "+46"),
        IRL(mask = "xxxx xxxxxx", prefix = "+353"),
        ISL(mask = "xxx xxxx", prefix = "+354"),
        ZAF(mask = "", prefix = "+27"),
        AUS(mask = "", prefix = "+61"),
        AUT(mask = "", prefix = "+43"),
        NZL(mask = "", prefix = "+64"),
        LUX(mask = "", prefix = "+352"),
        BEL(mask = "", prefix = "+32"),
        CHE(mask = "", prefix = "+41"),
        PRT(mask = "", prefix = "+351"),
        ARE(mask = "", prefix = "+971");

        companion object {
            const val NUMERIC_CHARACTER = 'x'

            /**
             * Matches lowercase three-letter codes exactly; any other string, including the same
             * code in upper case, yields NONE.
             */
            fun fromCountryCode(countryCode: String): PhoneMask {
                return when (countryCode) {
                    "are" -> PhoneMask.ARE
                    "aus" -> PhoneMask.AUS
                    "aut" -> PhoneMask.AUT
                    "bel" -> PhoneMask.BEL
                    "can" -> PhoneMask.CAN
                    "che" -> PhoneMask.CHE
                    "cze" -> PhoneMask.CZE
                    "deu" -> PhoneMask.DEU
                    "dnk" -> PhoneMask.DNK
                    "esp" -> PhoneMask.ESP
                    "fin" -> PhoneMask.FIN
                    "fra" -> PhoneMask.FRA
                    "gbr" -> PhoneMask.GBR
                    "grc" -> PhoneMask.GRC
                    "hrv" -> PhoneMask.HRV
                    "irl" -> PhoneMask.IRL
                    "isl" -> PhoneMask.ISL
                    "ita" -> PhoneMask.ITA
                    "lux" -> PhoneMask.LUX
                    "nld" -> PhoneMask.NLD
                    "nor" -> PhoneMask.NOR
                    "nzl" -> PhoneMask.NZL
                    "pol" -> PhoneMask.POL
                    "prt" -> PhoneMask.PRT
                    "svk" -> PhoneMask.SVK
                    "swe" -> PhoneMask.SWE
                    "tur" -> PhoneMask.TUR
                    "usa" -> PhoneMask.USA
                    "zaf" -> PhoneMask.ZAF
                    else -> PhoneMask.NONE
                }
            }
        }

        /**
         * Indexes outside the mask count as non-digit positions, so callers can probe past either
         * end without an exception, e.g. selection - 1 when the cursor is at 0.
         */
        fun isNumberLocation(location: Int): Boolean {
            return (location < mask.length) && (location >= 0) && (mask[location] == NUMERIC_CHARACTER)
        }

        fun requiresFormatting(): Boolean {
            return mask.isNotEmpty()
        }
    }

    /**
     * beforeTextChanged records the old length so afterTextChanged can tell a deletion (the text
     * got shorter) from an insertion.
     */
    inner class Watcher : TextWatcher {
        private var isUpdating = false
        var beforeTextChangedLength = 0

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Do Nothing
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChangedLength = sequence?.length ?: 0
        }

        override fun afterTextChanged(editable: Editable?) {
            if (editable != null && !isUpdating) {
                val deleting = editable.length < beforeTextChangedLength
                // applyMask clears and reinserts the text, which fires this watcher again; the
                // flag turns that nested call into a no-op instead of recursion.
                isUpdating = true
                editable.applyMask(deleting)
                isUpdating = false
            }
        }
    }

    private var currentMask: PhoneMask = PhoneMask.USA
    private var phonePrefix: String = ""
    /**
     * Start padding before any prefix was added, captured once so repeated setPhonePrefix calls do
     * not stack prefix widths.
     */
    private var originalLeftPadding = NO_PADDING
    private var mTextBounds = Rect()

    init {
        textAlignment = TEXT_ALIGNMENT_VIEW_START
        addTextChangedListener(Watcher())
        // The properties above are initialised before this block, so setMask can already read the
        // mask, the padding sentinel and the paint.
        setMask(PhoneMask.NONE)
    }

    /**
     * Rebuilds the whole text from its digits and the mask. Typing '3' into "12" under USA gives
     * digits "123" and selection 3; the separator step appends '-' and moves the selection to 4,
     * the final check adds one more for 5, and the clamp trims it to 4, just after the dash.
     */
    private fun Editable.applyMask(deleting: Boolean) {
        var numbers = getNumbersFromText()
        var selection = selectionStart

        // With no digits, the text is left as it is.
        if (numbers.isEmpty()) return

        if (currentMask == PhoneMask.NONE || !currentMask.requiresFormatting()) return

        // Backspacing over a separator would only re-add it, so the digit before it is removed
        // instead: with "123-4" and the dash deleted, text is "1234" and selection 3, offset = 3 -
        // 1 separator = 2, digits become "124", and the result is "124-" with the cursor after
        // "12".
        if (deleting && !currentMask.isNumberLocation(selection)) {
            val offset = selection - currentMask.mask.substring(0, selection + 1).replace("x", "").length
            numbers = numbers.removeRange(offset..offset)
            selection--
            if (numbers.isEmpty()) {
                return
            }
        }

        var masked = ""
        var number = 0
        // Stops right after the last digit is written, so the loop never leaves trailing
        // separators; digits beyond the mask's slots are dropped when the mask ends.
        for (index in 0 until currentMask.mask.length) {
            if (currentMask.isNumberLocation(index)) {
                masked += numbers[number++]
            } else {
                masked += currentMask.mask[index]
            }
            if (number >= numbers.length) break
        }

        // Append the next separator when the following mask position is not a digit
        if (currentMask.mask.length != masked.length && !currentMask.isNumberLocation(masked.length)) {
            masked += currentMask.mask[masked.length]
            // Only on insertion does the cursor jump past the appended separator; on deletion it
            // stays before it.
            if (!deleting) selection++
        }

        // Get the selection position
        if (!deleting && !currentMask.isNumberLocation(selection - 1)) {
            // Typing '4' into "123" gives raw selection 4, but the dash now at index 3 shifts the
            // digit to index 4, so the cursor moves to 5, after it in "123-4".
            selection++
        }

        clear()
        insert(0, masked)
        // The two increments can push the cursor past the end, as in the "123-" case, so it is
        // clamped to the text length.
        setSelection(selection.coerceAtMost(masked.length))
    }

    /**
     * Keeps characters for which Char.isDigit is true, which includes Unicode digits beyond 0-9;
     * null text yields an empty string.
     */
    private fun getNumbersFromText(): CharSequence =
        text?.fold(StringBuilder()) { acc, char ->
            if (char.isDigit()) {
                acc.append(char)
            } else {
                acc
            }
        } ?: String()

    private fun setPhonePrefix(string: String) {
        // A space is appended to a non-empty prefix. NONE leaves phonePrefix empty.
        phonePrefix = if (string.isEmpty()) "" else "$string "
        // Measured with the current paint, so the width matches the text size at the time of this
        // call.
        val prefixWidth = paint.measureText(phonePrefix)
        if (originalLeftPadding == NO_PADDING) {
            originalLeftPadding = compoundPaddingStart
        }

        // In LTR the start padding grows by the prefix width so typed text begins after the drawn
        // prefix; in RTL the original padding is kept and onDraw places the prefix beside the
        // text.
        val newLeftPadding = (prefixWidth + originalLeftPadding).toInt()

        setPaddingRelative(
            if (this.isRtl()) originalLeftPadding else newLeftPadding,
            paddingTop,
            paddingEnd,
            paddingBottom
        )
        invalidate()
    }

    /**
     * Returns the prefix and a space, if any, then the text as displayed, separators included. Empty text
     * gives "" rather than the prefix alone.
     */
    fun getPhoneNumber(): String =
        if (!text.isNullOrEmpty()) "$phonePrefix$text" else ""

    /**
     * With a mask, only an empty field or text exactly as long as the mask passes: under USA
     * "123-456-7890" (12 chars) is valid and "123-4" is not. Fields without a mask always pass.
     */
    fun isPhoneNumberValid() =
        if (currentMask.requiresFormatting() && (text?.length != 0 && text?.length != currentMask.mask.length))
            false
        else
            true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (phonePrefix.isNotEmpty()) {
            paint.getTextBounds(phonePrefix, 0, phonePrefix.length, mTextBounds)

            var x = originalLeftPadding.toFloat()
            // Puts the baseline halfway between the view height and the prefix bounds height to
            // centre the glyphs, e.g. height 100 and bounds 30 give y = 65.
            val y = (height + mTextBounds.height()) * .5f

            if (this.isRtl()) {
                val phoneNumberWidth = paint.measureText(text.toString())
                val prefixWidth = paint.measureText(phonePrefix)
                // The prefix ends where the number text starts, counted from the right edge less
                // the original padding.
                x = width - prefixWidth - phoneNumberWidth - x

                canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            }

            canvas.drawText(phonePrefix, x, y, super.getPaint())
        }
    }

    fun setMask(newMask: PhoneMask) {
        currentMask = newMask
        setPhonePrefix(newMask.prefix)
        // The cap counts separators too, e.g. 12 characters for USA; an empty array clears any
        // earlier cap.
        filters = if (currentMask.requiresFormatting()) {
            arrayOf<InputFilter>(InputFilter.LengthFilter(newMask.mask.length))
        } else {
            arrayOf<InputFilter>()
        }
        // Reformats existing text under the new mask, moving the cursor as for typing.
        editableText.applyMask(false)
    }
}
