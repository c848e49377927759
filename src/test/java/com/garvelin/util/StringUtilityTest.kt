/*
 * Checks StringUtility's span helpers and string escapes. Bold styling is applied to every
 * occurrence of a section, and a section that never occurs adds nothing. Clickable spans are
 * checked through a TextView, because addClickableSpans works on the view's own text.
 */
package com.garvelin.util

import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StringUtilityTest {

    @Test
    fun sectionsAreStyledWhereverTheyOccur() {
        // "insulin" occurs at offsets 11 and 25, giving two StyleSpans. "missing" never occurs and
        // adds none.
        val text = StringUtility.makeSectionOfTextBold("5 units of insulin, then insulin again", "insulin", "missing")
        val spans = text.getSpans(0, text.length, StyleSpan::class.java)
        assertEquals(listOf(11, 25), spans.map { text.getSpanStart(it) }.sorted())
    }

    @Test
    fun clickableSectionsGetTheirSpan() {
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {}
        }
        // In "Read the terms here", "here" starts at offset 15.
        assertEquals(15, withClickable("Read the terms here", span, "here").getSpanStart(span))
    }

    @Test
    fun aClickableTextThatOccursTwiceIsClickableAtBoth() {
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {}
        }
        val text = withClickable("Read the terms; the terms apply", span, "terms")
        // The one span object is expected at both places where "terms" occurs, offsets 9 and 20.
        assertEquals(listOf(9, 20), text.getSpans(0, text.length, ClickableSpan::class.java).map { text.getSpanStart(it) }.sorted())
    }

    /**
     * addClickableSpans replaces the view's text with spanned text, so the cast back to Spanned
     * holds.
     */
    private fun withClickable(text: String, span: ClickableSpan, section: String): Spanned {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = text
        StringUtility.addClickableSpans(view, arrayOf(StringUtility.ClickableSpanWrapper(span, section)))
        return view.text as Spanned
    }

    @Test
    fun deepLinkNamesAndEscapes() {
        assertEquals("add_blood_pressure", "addBloodPressure".camelToSnakeCase())
        // A percent sign is doubled, so the text stays literal when used as a format string.
        assertEquals("100%% juice", StringUtility.escapePercent("100% juice"))
        // An apostrophe is doubled, as an SQL string literal needs.
        assertEquals("O''Brien", StringUtility.escapeApostrophesForSql("O'Brien"))
    }
}
