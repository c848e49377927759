/*
 * Answers the navigation visibility checks from CVS enrollment, GKConfig's CRO flag, the
 * hypo-aware preference, MIDS state and hardware ordering rights. Diagnostics and help are
 * mutually exclusive on the CRO flag, which also hides the hypo map and hardware ordering.
 */
package com.garvelin.logbook.utility

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.library.utilities.UserUtil
import com.garvelin.mids.core.MidsManager
import com.garvelin.util.GKConfig

class NavigationUtilImpl : NavigationUtil {

    override fun shouldShowCvs(context: Context): Boolean {
        return ActivationUtil.isCvsEnrolled(context)
    }

    override fun shouldShowDiagnostics(context: Context): Boolean {
        return GKConfig.isCro(context)
    }

    override fun shouldShowHelp(context: Context): Boolean {
        return !GKConfig.isCro(context)
    }

    override fun shouldShowHypoMap(context: Context): Boolean {
        return AppPreferences.getHypoAwarePreference(context) && !GKConfig.isCro(context)
    }

    override fun shouldShowMids(context: Context): Boolean =
        MidsManager.sharedInstance().shouldShowMidsInNavigation(context)

    override fun shouldShowOrderHardware(context: Context): Boolean {
        return UserUtil.canOrderHardware(context) && !GKConfig.isCro(context)
    }

    /**
     * Developer options are hidden in this implementation whatever the context.
     */
    override fun shouldShowDevOptions(context: Context): Boolean = false
}
