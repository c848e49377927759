/*
 * Supplies the database password. A random UUID string is created on first use and kept in
 * preferences. Each call returns that value after passing it through EncryptionUtil.encrypt.
 */
package com.garvelin.library.database

import android.content.Context
import com.garvelin.data.database.DatabasePasswordProvider
import com.garvelin.util.EncryptionUtil
import app.preferences.AppPreferences
import java.util.UUID

object GarvelinDatabasePasswordProvider : DatabasePasswordProvider {
    override fun getPassword(context: Context): String {
        var password =
            AppPreferences.getDatabasePlainText(context)
        // Only the first call generates a value. Later calls reuse the stored one.
        if (password == null) {
            password = UUID.randomUUID().toString()
            AppPreferences.setDatabasePlainText(context, password)
        }
        return EncryptionUtil.encrypt(password, context)
    }
}
