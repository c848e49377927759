/*
 * Backs FensalorPreferences with an EncryptedSharedPreferences file, built on first access to
 * sharedPref, so any key or file error surfaces there.
 */
package com.fensalor.util.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedFensalorPreferences(
    private val context: Context
): FensalorPreferences {

    companion object {
        private const val PREFS_NAME = "fensalor_shared_prefs"
    }

    override val sharedPref: SharedPreferences by lazy {
        // Key names use deterministic AES256-SIV so the same name always finds its entry, while
        // values use AES256-GCM; both are protected by the master key under the default alias.
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
