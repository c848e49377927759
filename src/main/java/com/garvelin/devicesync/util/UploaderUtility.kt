/*
 * Chooses the swid string for uploads from the GKConfig.isCro flag.
 */
package com.garvelin.devicesync.util

import android.content.Context
import com.garvelin.util.GKConfig

object UploaderUtility {
    fun getSwid(context: Context): String {
        val isCro = GKConfig.isCro(context)
        return if (isCro) "A22014" else "A18507"
    }
}
