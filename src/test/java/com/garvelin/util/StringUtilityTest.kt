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
        val text = StringUtility.makeSectionOfTextBold("5 units of insulin, then insulin again", "insulin", "missing")
        val spans = text.getSpans(0, text.length, StyleSpan::class.java)
        assertEquals(listOf(11, 25), spans.map { text.getSpanStart(it) }.sorted())
    }

    @Test
    fun clickableSectionsGetTheirSpan() {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = "Read the terms here"
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {}
        }
        StringUtility.addClickableSpans(view, arrayOf(StringUtility.ClickableSpanWrapper(span, "here")))
        val text = view.text as Spanned
        assertEquals(15, text.getSpanStart(span))
    }

    @Test
    fun aClickableTextThatOccursTwiceIsClickableAtBoth() {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = "Read the terms; the terms apply"
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {}
        }
        StringUtility.addClickableSpans(view, arrayOf(StringUtility.ClickableSpanWrapper(span, "terms")))
        val text = view.text as Spanned
        assertEquals(listOf(9, 20), text.getSpans(0, text.length, ClickableSpan::class.java).map { text.getSpanStart(it) }.sorted())
    }

    @Test
    fun deepLinkNamesAndEscapes() {
        assertEquals("add_blood_pressure", "addBloodPressure".camelToSnakeCase())
        assertEquals("100%% juice", StringUtility.escapePercent("100% juice"))
        assertEquals("O''Brien", StringUtility.escapeApostrophesForSql("O'Brien"))
    }
}
