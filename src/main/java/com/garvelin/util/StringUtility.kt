package com.garvelin.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes

/**
 * Text helpers: styling the sections of a text that name something, and plain string escapes.
 * A section is styled wherever it occurs; a section that does not occur changes nothing.
 */
object StringUtility {

    private const val REGISTERED_SIGN = "\u00AE"
    private const val TRADEMARK_SIGN = "\u2122"

    /** A span and the part of a TextView's text it makes clickable. */
    class ClickableSpanWrapper(val clickableSpan: ClickableSpan, val text: String)

    private fun styleSections(text: CharSequence, sections: Array<out String?>, style: () -> Any): SpannableString {
        val result = SpannableString(text)
        for (section in sections) {
            if (section.isNullOrEmpty()) continue
            var start = text.indexOf(section)
            while (start >= 0) {
                result.setSpan(style(), start, start + section.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = text.indexOf(section, start + section.length)
            }
        }
        return result
    }

    @JvmStatic
    fun makeSectionOfTextBold(text: String, vararg boldSections: String?): SpannableString =
        styleSections(text, boldSections) { StyleSpan(Typeface.BOLD) }

    @JvmStatic
    fun colorSectionOfText(text: String, @ColorInt color: Int, vararg sections: String?): SpannableString =
        styleSections(text, sections) { ForegroundColorSpan(color) }

    @JvmStatic
    fun changeTypefaceOfSection(typeface: Typeface, text: String, vararg sections: String?): SpannableString =
        styleSections(text, sections) { CustomTypefaceSpan(typeface) }

    @JvmStatic
    fun makeSectionOfTextSuperscript(text: String?, vararg sections: String?): SpannableString =
        styleSections(text ?: "", sections) { SuperscriptSpan() }

    /** Colours the section, underlined when asked, e.g. a phone number or address to tap. */
    @JvmStatic
    fun highlightText(text: String, section: String?, @ColorInt color: Int, underline: Boolean): SpannableString {
        val result = colorSectionOfText(text, color, section)
        return if (underline) styleSections(result, arrayOf(section)) { UnderlineSpan() } else result
    }

    /** The registered sign is shown small and raised, as legal texts print it. */
    @JvmStatic
    fun getSpannableWithFormattedRightsReserved(text: CharSequence): SpannableStringBuilder {
        val result = SpannableStringBuilder(text)
        var start = text.indexOf(REGISTERED_SIGN)
        while (start >= 0) {
            result.setSpan(SuperscriptSpan(), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(RelativeSizeSpan(0.6f), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(REGISTERED_SIGN, start + 1)
        }
        return result
    }

    @JvmStatic
    fun getSpannableWithFormattedRightsReserved(context: Context, @StringRes textRes: Int): SpannableStringBuilder =
        getSpannableWithFormattedRightsReserved(context.getText(textRes))

    /** Makes each wrapper's text in the view clickable and lets the view pass taps on to it. */
    @JvmStatic
    fun addClickableSpans(textView: TextView, vararg spans: ClickableSpanWrapper) {
        var text: CharSequence = textView.text
        for (span in spans) {
            var placed = false
            text = styleSections(text, arrayOf(span.text)) {
                if (placed) clickableCopy(span.clickableSpan) else { placed = true; span.clickableSpan }
            }
        }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun clickableCopy(span: ClickableSpan): ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) = span.onClick(widget)
        override fun updateDrawState(ds: TextPaint) = span.updateDrawState(ds)
    }

    @JvmStatic
    @JvmName("addClickableSpanArray")
    fun addClickableSpans(textView: TextView, spans: Array<ClickableSpanWrapper>) = addClickableSpans(textView, *spans)

    /** Keeps the links of the view's text but draws them without an underline. */
    @JvmStatic
    fun stripTextViewOfUnderline(textView: TextView) {
        val text = SpannableString(textView.text)
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
    }

    @JvmStatic
    fun stripStringOfTMSymbol(text: String?): String =
        (text ?: "").replace(TRADEMARK_SIGN, "").replace(REGISTERED_SIGN, "").trim()

    @JvmStatic
    fun toUpperCaseFirstChar(text: String?): String =
        if (text.isNullOrEmpty()) "" else text.substring(0, 1).uppercase() + text.substring(1)

    @JvmStatic
    fun join(items: Iterable<*>, separator: String): String = items.joinToString(separator)

    /** For text that is passed through String.format again. */
    @JvmStatic
    fun escapePercent(text: String?): String = (text ?: "").replace("%", "%%")

    /** For text placed inside a quoted SQL literal. */
    @JvmStatic
    fun escapeApostrophesForSql(text: String?): String = (text ?: "").replace("'", "''")

    /** Compares dot-separated segments by their leading digits, e.g. "1.9" is older than "1.14". */
    @JvmStatic
    fun isVersionOlder(stored: String, current: String): Boolean {
        val a = stored.split(".")
        val b = current.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i) ?: "0"
            val y = b.getOrNull(i) ?: "0"
            val xn = x.takeWhile { it.isDigit() }.toIntOrNull()
            val yn = y.takeWhile { it.isDigit() }.toIntOrNull()
            val cmp = if (xn != null && yn != null && xn != yn) xn.compareTo(yn) else x.compareTo(y)
            if (cmp != 0) return cmp < 0
        }
        return false
    }
}

/** "addBloodPressure" -> "add_blood_pressure". */
fun String.camelToSnakeCase(): String =
    replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
