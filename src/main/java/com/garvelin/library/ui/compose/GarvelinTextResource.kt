/*
 * Holds text that can come from a string resource, a plural resource, a plain string or an
 * annotated string, and turns it into a String. Callers keep the sealed value and pick an
 * overload: the composable asString reads resources through composition, and the Context one works
 * outside it.
 */
package com.garvelin.library.ui.compose

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
sealed interface GarvelinTextResource {

    @Composable
    fun asString(): String
    /**
     * Non-composable overload; every subtype resolves the same text here as in its composable
     * asString.
     */
    fun asString(context: Context): String

    /**
     * count only selects the quantity form; for the number to appear in the text it must also be
     * passed in formatArgs.
     */
    class AndroidPlural(
        @PluralsRes private val pluralRes: Int,
        private val count: Int,
        private vararg val formatArgs: Any,
        override val isHtml: Boolean = false,
    ) : GarvelinTextResource {
        @Composable
        override fun asString(): String = pluralStringResource(pluralRes, count, *formatArgs)

        override fun asString(context: Context): String =
            context.resources.getQuantityString(pluralRes, count, *formatArgs)
    }

    class AndroidText(
        @StringRes private val stringRes: Int,
        private vararg val formatArgs: Any,
        override val isHtml: Boolean = false,
    ) : GarvelinTextResource {
        @Composable
        override fun asString(): String = stringResource(stringRes, *formatArgs)

        override fun asString(context: Context): String =
            context.getString(stringRes, *formatArgs)
    }

    @Immutable
    data class Plain(
        val text: String,
        override val isHtml: Boolean = false,
    ) : GarvelinTextResource {
        override fun asString(context: Context): String = text

        @Composable
        override fun asString(): String = text
    }

    @Immutable
    data class Annotated(
        val annotaded: AnnotatedString,
        override val isHtml: Boolean = false,
        val autolink: Boolean = false,
    ) : GarvelinTextResource {
        /**
         * Converting to String keeps only the characters, so spans, styles and the autolink flag
         * play no part in the result.
         */
        override fun asString(context: Context): String = annotaded.toString()

        @Composable
        override fun asString(): String = annotaded.toString()
    }

    /**
     * Default for implementers that do not override it; every subtype here overrides it through
     * its constructor parameter.
     */
    val isHtml: Boolean
        get() = false
}
