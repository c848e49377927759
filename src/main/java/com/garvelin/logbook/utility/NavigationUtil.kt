/*
 * Decides which optional navigation destinations are visible. Each check takes a Context so that
 * implementations can read preferences or configuration.
 */
package com.garvelin.logbook.utility

import android.content.Context

interface NavigationUtil {

    fun shouldShowCvs(context: Context): Boolean

    fun shouldShowDiagnostics(context: Context): Boolean

    fun shouldShowHelp(context: Context): Boolean

    fun shouldShowHypoMap(context: Context): Boolean

    fun shouldShowMids(context: Context): Boolean

    fun shouldShowOrderHardware(context: Context): Boolean

    fun shouldShowDevOptions(context: Context): Boolean
}
