/*
 * Answers questions about the provider group sites stored in AppPreferences: whether any exist and
 * which subscription features they carry.
 */
package com.garvelin.library.utilities

import android.content.Context
import com.garvelin.data.models.ProviderGroupSite
import app.preferences.AppPreferences

object ProConnectUtility {

    const val DETAILED_TAG_SUBSCRIPTION = "Detailed BG Tagging"

    /**
     * Counts as connected as soon as at least one site is stored.
     */
    fun isProconnected(context: Context): Boolean {
        return AppPreferences.getProviderGroupSites(context).isNotEmpty()
    }

    /**
     * True if any site's subscription features include the detailed tagging name. A site with no
     * subscription model or no feature list counts as false.
     */
    fun isDetailedTagEnabled(context: Context): Boolean {
        return AppPreferences.getProviderGroupSites(context)!!.any { site: ProviderGroupSite ->
            site.subscriptionModel?.features?.contains(DETAILED_TAG_SUBSCRIPTION) == true
        }
    }

    /**
     * The features array is spread into a list so that contains can check it for the literal
     * "Dropship".
     */
    fun isDropship(context: Context?): Boolean {
        return AppPreferences.getProviderGroupSites(context).any { prs ->
            prs.subscriptionModel?.features?.let { features ->
                listOf(*features).contains("Dropship")
            } == true
        }
    }

    /**
     * Returns a fixed string constant.
     */
    fun getNovoProConnectCode(): String {
        return "c4c-usa"
    }
}
