/*
 * Backs FensalorPreferences with a plain SharedPreferences file that is opened lazily on first
 * access.
 */
package com.fensalor.util.preferences

import android.content.Context
import android.content.SharedPreferences

class DefaultFensalorPreferences(
    private val context: Context
): FensalorPreferences {

    companion object {
        private const val PREFS_NAME = "default_fensalor_shared_prefs"
    }

    override val sharedPref: SharedPreferences by lazy {
        // Mode 0 is Context.MODE_PRIVATE.
        context.getSharedPreferences(PREFS_NAME, 0)
    }
}
