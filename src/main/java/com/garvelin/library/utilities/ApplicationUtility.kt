package com.garvelin.library.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object ApplicationUtility {
    private const val CVS_PACKAGE = "com.cvs.launchers.cvs"

    /**
     * Opens the pharmacy app when it is installed, else its store page (market, then the web).
     */
    @JvmStatic
    fun openCVS(activity: Activity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(CVS_PACKAGE)
        if (launch != null) {
            activity.startActivity(launch)
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$CVS_PACKAGE")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$CVS_PACKAGE"))
            )
        }
    }
}
