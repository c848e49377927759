/*
 * Loads six Nunito Sans font resources once, when this singleton is first accessed, through
 * ResourcesCompat.getFont, which may return null. The Context comes from Koin, and the property
 * initialisers resolve it on first access, so Koin must already provide a Context by then.
 * NunitoSansTypeface reads these properties.
 */
package com.garvelin.library.font

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.garvelin.library.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object NunitoSansFontFactory : KoinComponent {
    private val appContext: Context by inject()

    val regular: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_regular)
    val medium: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_medium)
    val semibold: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_semibold)
    val bold: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_bold)
    val extrabold: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_extrabold)
    val italic: Typeface? = ResourcesCompat.getFont(appContext, R.font.nunitosans_italic)
}
