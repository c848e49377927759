/*
 * Derives the study name and blinded mode from the provider group sites kept in app preferences.
 */
package com.garvelin.library.utilities

import android.content.Context
import com.garvelin.library.R
import com.garvelin.util.GKConfig
import app.preferences.AppPreferences

object CroUtil {

    fun getStudyName(context: Context): String {
        return context.getString(
            R.string.study_name,
            AppPreferences.getProviderGroupSites(context).first {
                it.blindedExperience
            }.groupName
        )
    }

    fun isBlindedMode(context: Context): Boolean {
        return AppPreferences.getProviderGroupSites(context).any { it.blindedExperience } && GKConfig.isCro(context)
    }
}
