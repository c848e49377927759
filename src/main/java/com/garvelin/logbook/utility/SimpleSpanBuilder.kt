/*
 * Accumulates plain text while remembering, for each styled piece, where it starts and which
 * styles it carries; build() turns the whole text into a SpannableStringBuilder and then lays
 * every recorded style over its range.
 */
package com.garvelin.logbook.utility

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle

class SimpleSpanBuilder {
  private val spanSections = mutableListOf<SpanSection>()
  private val stringBuilder = StringBuilder()

  fun append(text: String, vararg spans: CharacterStyle): SimpleSpanBuilder {
    if (spans.any()) {
      // The start is the length before this piece is added, so appending "ab" and then "cd" with a
      // span records start 2, and the span covers 2 to 4.
      spanSections.add(SpanSection(text, stringBuilder.length, *spans))
    }
    stringBuilder.append(text)
    return this
  }

  fun build(): SpannableStringBuilder {
    val spanBuilder = SpannableStringBuilder(stringBuilder.toString())

    for (section in spanSections) {
      section.apply(spanBuilder)
    }

    return spanBuilder
  }

  override fun toString(): String {
    return stringBuilder.toString()
  }

  private class SpanSection(
      private val text: String,
      private val startIndex: Int,
      private vararg val spans: CharacterStyle
  ) {
    fun apply(builder: SpannableStringBuilder?) {
      if (builder == null) return
      for (span in spans) {
        // With INCLUSIVE_EXCLUSIVE, text later inserted at the span's start joins the span, but
        // text inserted at its end does not.
        builder.setSpan(span, startIndex, startIndex + text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }
    }
  }
}
