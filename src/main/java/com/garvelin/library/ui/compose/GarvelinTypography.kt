/*
 * Defines the app's one set of Compose text styles, all drawn from a single Nunito Sans font
 * family built from bundled font resources. Each style fixes size, weight and line height in sp,
 * so text follows the user's font scale. Styles are grouped by size: the data variants set line
 * height equal to font size, while the title, headline and body variants add leading. Composables
 * reach the object through LocalTypography.
 */
package com.garvelin.library.ui.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * As an object, the font family and every style are built once and shared. The family must stay
 * declared first because each style reads it during initialization.
 */
@ExcludeFromJacocoGeneratedReport
@Suppress("MagicNumber")
object GarvelinTypography {

    /**
     * Maps each weight used below to a resource file. The italic entry reuses the regular file, so
     * bodyLargeItalic and bodySmallItalic render from the same file as their upright forms,
     * flagged as italic.
     */
    val nunitoFontFamily = FontFamily(
        Font(R.font.nunitosans_extrabold, weight = FontWeight.ExtraBold),
        Font(R.font.nunitosans_bold, weight = FontWeight.Bold),
        Font(R.font.nunitosans_medium, weight = FontWeight.Medium),
        Font(R.font.nunitosans_semibold, weight = FontWeight.SemiBold),
        Font(R.font.nunitosans_regular, weight = FontWeight.Normal),
        Font(R.font.nunitosans_regular, weight = FontWeight.Normal, style = FontStyle.Italic)
    )

    /**
     * dataLarge and large share size and weight. dataLarge's line height equals its font size (40
     * sp to 40 sp), leaving no extra leading, whereas large adds 16 sp.
     */
    val dataLarge = TextStyle(
        fontSize = 40.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 40.sp,
    )

    val large = TextStyle(
        fontSize = 40.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 56.sp,
    )

    val data1 = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 32.sp,
    )

    val title1 = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 44.sp,
    )

    val data2 = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 26.sp,
    )

    val title2 = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 32.sp,
    )

    val data3 = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 22.sp,
    )

    /**
     * Unlike title1 and title2, title3 uses Bold rather than ExtraBold.
     */
    val title3 = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = nunitoFontFamily,
        lineHeight = 28.sp,
    )

    val headlineLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = nunitoFontFamily,
        lineHeight = 24.sp,
    )

    val bodyLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunitoFontFamily,
        lineHeight = 24.sp,
    )

    /**
     * Identical to bodyLarge apart from the italic style, which resolves to the italic entry of
     * the family.
     */
    val bodyLargeItalic = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
        fontStyle = FontStyle.Italic,
        fontFamily = nunitoFontFamily,
        lineHeight = 24.sp,
    )

    val headlineSmall = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = nunitoFontFamily,
        lineHeight = 22.sp,
    )

    val bodySmall = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunitoFontFamily,
        lineHeight = 22.sp,
    )

    val bodySmallItalic = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontStyle = FontStyle.Italic,
        fontFamily = nunitoFontFamily,
        lineHeight = 22.sp,
    )

    /**
     * callout and subhead share size and line height and differ only in weight, SemiBold against
     * Bold.
     */
    val callout = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = nunitoFontFamily,
        lineHeight = 20.sp,
    )

    val subhead = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = nunitoFontFamily,
        lineHeight = 20.sp,
    )

    /**
     * footnote and caption likewise differ only in weight. At 13 sp on 16 sp lines, they are the
     * smallest styles here.
     */
    val footnote = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunitoFontFamily,
        lineHeight = 16.sp,
    )

    val caption = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = nunitoFontFamily,
        lineHeight = 16.sp,
    )
}
