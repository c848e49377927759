package com.garvelin.i18n

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LocalizedExtensions {

    @JvmStatic
    fun getUpdatedLocaleContextWrapper(context: Context): ContextWrapper {
        // Matching is exact equality, so a locale carrying extra script or extension data is not
        // remapped.
        val defaultLocale = Locale.getDefault()
        // Irish and Icelandic locales fall back to British English
        val localeLiteral = if (defaultLocale == LocaleUtility.ENGLISH_IRL_LOCALE ||
            defaultLocale == LocaleUtility.ICELANDIC_LOCALE
        ) {
            LocaleUtility.ENGLISH_GBR_LOCALE
        } else {
            Locale.getDefault()
        }

        val resources = context.resources
        val configuration = resources.configuration

        val sdkInt = Build.VERSION.SDK_INT
        val locale = LocaleList(localeLiteral)
        // Per the Android docs, this also updates Locale.getDefault. LocaleUtility getters called
        // afterwards see en-GB for Irish and Icelandic users.
        LocaleList.setDefault(locale)
        configuration.setLocales(locale)

        // Below N_MR1 the resources are updated in place and the original context is wrapped.
        val updatedLocale = if (sdkInt >= Build.VERSION_CODES.N_MR1) {
            context.createConfigurationContext(configuration)
        } else {
            resources.updateConfiguration(configuration, resources.displayMetrics)
            context
        }
        return ContextWrapper(updatedLocale)
    }
}
