/*
 * Hardware ordering is allowed only when the stored user passes isFromUsa.
 */
package com.garvelin.library.utilities

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.util.isFromUsa

object UserUtil {

    @JvmStatic
    fun canOrderHardware(context: Context): Boolean {
        return AppPreferences.getGKUser(context).isFromUsa()
    }

}
