/*
 * Computes a modification timestamp from the server-corrected current time that never falls behind
 * the last sync time.
 */
package com.garvelin.data.util

import com.garvelin.util.DateUtil

object GKObjectDateUtil {
    @JvmStatic
    fun getModificationTime(serverOffset: Long?, lastSyncTime: Long?): Long {
        val serverOffsetVal = serverOffset ?: 0L
        val lastModVal = lastSyncTime ?: DateUtil.distantPastTime
        val potentialModTime = System.currentTimeMillis() + serverOffsetVal
        // For example, a corrected now of 1000 and a last sync of 1200 give 1205.
        return if (potentialModTime < lastModVal) {
            // ensure modification time is greater than last mod
            lastModVal + 5
        } else {
            potentialModTime
        }
    }
}
