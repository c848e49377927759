/*
 * Holds a swappable guid lookup; getGuid returns null until providerBlock is assigned.
 */
package com.garvelin.data.database

import android.content.Context

object DeviceGuidProvider {
    var providerBlock: ((Context) -> String?)? = null

    fun getGuid(context: Context): String? {
        return providerBlock?.invoke(context)
    }
}
