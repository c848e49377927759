/*
 * Checks how htmlAnnotatedString turns a Spanned from HtmlCompat's legacy mode into a Compose
 * AnnotatedString. Links become URL annotations plus a coloured span, and bold, italic and
 * underline spans become SpanStyles.
 */
package com.garvelin.library.ui.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTextApi::class)
@RunWith(RobolectricTestRunner::class)
class GarvelinTextHtmlTest {

    /**
     * Color.Red is passed as the link colour, which the first test then expects on the link's
     * span.
     */
    private fun html(text: String) =
        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).htmlAnnotatedString(Color.Red)

    @Test
    fun linkKeepsItsTextAndBecomesATappableColouredRange() {
        val text = html("""Read the <a href="https://www.company.example/privacy/">policy</a> now""")

        assertEquals("Read the policy now", text.text)
        // The link covers 9 until 15, because "Read the " is 9 characters and "policy" is 6.
        val link = text.getUrlAnnotations(9, 15).single()
        assertEquals("https://www.company.example/privacy/", link.item.url)
        assertEquals(9 to 15, link.start to link.end)
        assertEquals(Color.Red, text.spanStyles.single { it.start == 9 }.item.color)
    }

    @Test
    fun boldItalicAndUnderlineSpansBecomeStyles() {
        val text = html("<b>bold</b> <i>it</i> <u>under</u>")

        // Keys each span by the text it covers, so each of the three words finds its own style. A
        // repeated word would overwrite an earlier entry.
        val styles = text.spanStyles.associate { text.text.substring(it.start, it.end) to it.item }
        assertEquals(FontWeight.Bold, styles.getValue("bold").fontWeight)
        assertEquals(FontStyle.Italic, styles.getValue("it").fontStyle)
        assertEquals(TextDecoration.Underline, styles.getValue("under").textDecoration)
        // Plain style tags must produce no URL annotation anywhere in the text.
        assertEquals(0, text.getUrlAnnotations(0, text.length).size)
    }
}
