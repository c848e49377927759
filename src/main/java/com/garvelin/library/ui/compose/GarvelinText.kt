/*
 * Turns GarvelinTextResource values into Compose text, with HTML support. The gkTextOf overloads
 * wrap a plain string, an AnnotatedString, a string resource or a plural resource. GarvelinText
 * resolves the resource. A resource flagged isHtml is parsed by HtmlCompat, and its spans are
 * converted into an AnnotatedString whose links carry URL annotations. That result is drawn with
 * ClickableText, which opens the tapped link through LocalUriHandler. Every other resource is
 * drawn with the material3 Text.
 */
package com.garvelin.library.ui.compose

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.UrlAnnotation
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.text.HtmlCompat

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

fun gkTextOf(text: String, isHtml: Boolean = false): GarvelinTextResource.Plain =
    GarvelinTextResource.Plain(text, isHtml)

fun gkTextOf(
    annotatedString: AnnotatedString,
    isHtml: Boolean = false,
    autoLink: Boolean = false,
): GarvelinTextResource.Annotated =
    GarvelinTextResource.Annotated(annotatedString, isHtml, autoLink)

/**
 * formatArgs is a vararg, so isHtml can only be set by name, for example gkTextOf(id, name, isHtml
 * = true).
 */
fun gkTextOf(
    stringRes: Int,
    vararg formatArgs: Any,
    isHtml: Boolean = false,
): GarvelinTextResource.AndroidText =
    GarvelinTextResource.AndroidText(stringRes, *formatArgs, isHtml = isHtml)

/**
 * As with the string-resource overload, isHtml follows the vararg and must be passed by name.
 */
fun gkTextOf(
    pluralRes: Int,
    count: Int,
    vararg formatArgs: Any,
    isHtml: Boolean = false,
): GarvelinTextResource.AndroidPlural =
    GarvelinTextResource.AndroidPlural(pluralRes, count, *formatArgs, isHtml = isHtml)

/**
 * Always produces a non-HTML plain resource, because isHtml keeps its default of false.
 */
fun String.toGkText(): GarvelinTextResource.Plain = gkTextOf(this)

@OptIn(ExperimentalTextApi::class)
@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinText(
    text: GarvelinTextResource,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    textAlign: TextAlign? = null,
    style: TextStyle = GarvelinTheme.typography.bodyLarge.merge(LocalTextStyle.current),
) {
    // Any resource flagged isHtml is replaced by a freshly parsed Annotated resource whose isHtml
    // is true. Resources not flagged isHtml pass through unchanged, so the when below sees either
    // the caller's resource or the parsed one.
    val textResource = text.run {
        if (text.isHtml) gkHtmlTextOf(this.asString())
        else this
    }

    when (textResource) {
        is GarvelinTextResource.Plain,
        is GarvelinTextResource.AndroidPlural,
        is GarvelinTextResource.AndroidText
        -> {
            // Only non-HTML resources reach this branch, so text is the same object as
            // textResource here.
            Text(
                text = text.asString(),
                modifier = modifier,
                color = color,
                textAlign = textAlign,
                overflow = overflow,
                softWrap = softWrap,
                maxLines = maxLines,
                minLines = minLines,
                style = style,
            )
        }

        is GarvelinTextResource.Annotated -> {
            // Only annotated text built by gkHtmlTextOf, or annotated text the caller flagged as
            // HTML, gets tap handling. An annotated string passed without the flag is drawn as
            // ordinary Text in the else branch.
            if (textResource.isHtml) {
                // ClickableText takes no color or textAlign parameter, so both are merged into the
                // style instead.
                val mergeStyle = style.merge(TextStyle(color = color, textAlign = textAlign ?: TextAlign.Unspecified))
                // Composition locals can only be read during composition, not inside the onClick
                // lambda, so the handler is captured here.
                val uriHandler = LocalUriHandler.current
                ClickableText(
                    text = textResource.annotaded,
                    modifier = modifier,
                    style = mergeStyle,
                    softWrap = softWrap,
                    overflow = overflow,
                    maxLines = maxLines,
                    onClick = { pos ->
                        val annotation = textResource.annotaded.getUrlAnnotations(pos, pos).firstOrNull()

                        annotation?.let {
                            // getUrlAnnotations(pos, pos) returns annotations whose range covers
                            // the tapped character offset, and only the first one is opened. A tap
                            // outside any link finds none and does nothing.
                            uriHandler.openUri(it.item.url)
                        }
                    },
                )
            } else {
                Text(
                    text = textResource.annotaded,
                    modifier = modifier,
                    color = color,
                    textAlign = textAlign,
                    overflow = overflow,
                    softWrap = softWrap,
                    maxLines = maxLines,
                    minLines = minLines,
                    style = style,
                )
            }
        }
    }
}

@Composable
private fun gkHtmlTextOf(text: String): GarvelinTextResource.Annotated {
    val primaryColor = GarvelinTheme.colorTheme.primary
    // Keyed on the raw string, so recompositions that pass the same markup reuse the parsed
    // Spanned instead of parsing it again.
    val htmlSpanned = remember(text) { HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY) }

    // Rebuilt only when a new Spanned is parsed or the link colour changes.
    val annotatedString = remember(htmlSpanned, primaryColor) {
        htmlSpanned.htmlAnnotatedString(primaryColor)
    }

    return gkTextOf(annotatedString, isHtml = true)
}

/**
 * Converts the style, underline, color and URL spans of this text into an [AnnotatedString].
 */
@OptIn(ExperimentalTextApi::class)
fun Spanned.htmlAnnotatedString(
    linkColor: Color,
): AnnotatedString {
    // toString drops the markup and keeps only the visible characters. The span offsets below
    // index into this same text, so they line up with the builder's content.
    val htmlString = this.toString()
    return AnnotatedString.Builder().apply {
        append(htmlString)

        // Requesting Any returns every span over the whole text. Only the four span types matched
        // below add anything, and all other types are skipped.
        getSpans(0, length, Any::class.java).forEach { span ->
            val start = getSpanStart(span)
            val end = getSpanEnd(span)

            when (span) {
                is UnderlineSpan -> addStyle(
                    style = SpanStyle(textDecoration = TextDecoration.Underline),
                    start = start,
                    end = end
                )

                is ForegroundColorSpan -> {
                    // foregroundColor is an ARGB int, which Color(Int) reads in the same ARGB
                    // layout.
                    addStyle(
                        style = SpanStyle(
                            color = Color(
                                span.foregroundColor
                            )
                        ),
                        start = start,
                        end = end
                    )
                }

                is StyleSpan -> {
                    // Only bold, italic and bold-italic are mapped. Any other style value, such as
                    // Typeface.NORMAL, adds no style.
                    when (span.style) {
                        Typeface.BOLD -> {
                            addStyle(
                                style = SpanStyle(
                                    fontWeight = FontWeight.Bold
                                ),
                                start = start,
                                end = end
                            )
                        }

                        Typeface.ITALIC -> {
                            addStyle(
                                style = SpanStyle(
                                    fontStyle = FontStyle.Italic
                                ),
                                start = start,
                                end = end
                            )
                        }

                        Typeface.BOLD_ITALIC -> {
                            addStyle(
                                style = SpanStyle(
                                    fontWeight = FontWeight.Bold,
                                    fontStyle = FontStyle.Italic
                                ),
                                start = start,
                                end = end
                            )
                        }
                    }
                }

                is URLSpan -> {
                    // For "<b>Hi</b> <a href=\"u\">go</a>" the text is "Hi go". Bold covers 0 to
                    // 2, and the link colour and annotation both cover 3 to 5.
                    addStyle(
                        style = SpanStyle(
                            color = linkColor,
                        ),
                        start = start,
                        end = end
                    )

                    // This annotation is what GarvelinText's onClick looks up by tap offset to
                    // find the URL to open.
                    addUrlAnnotation(
                        urlAnnotation = UrlAnnotation(span.url),
                        start = start,
                        end = end,
                    )
                }
            }
        }
    }.toAnnotatedString()
}

@ExcludeFromJacocoGeneratedReport
@Composable
@Preview
fun GarvelinTextPreview() {
    GarvelinTheme {

    }
}
