/*
 * Gives typed read and write access to a SharedPreferences that the implementer supplies. Reads
 * choose a branch by the key's declared type, while writes choose one by the runtime type of the
 * value. ByteArray values are stored as encoded strings and decoded on read. Every write commits
 * right away, and replaceKey removes the old key and writes the new one in a single edit.
 */
package com.fensalor.util.preferences

import android.content.SharedPreferences
import androidx.core.content.edit
import com.fensalor.FensalorLogger
import com.fensalor.extensions.toDecodedByteArray
import com.fensalor.extensions.toEncodedString

interface FensalorPreferences {
    /**
     * The result is cast unchecked to T, so key.type must agree with T; any other type throws.
     */
    fun <T>getValue(key: FensalorDevicePreferenceKey<T>): T? {
        return when(key.type) {
            ByteArray::class -> sharedPref.getString(key.key, key .defaultValue as? String).toDecodedByteArray() as T?
            String::class -> sharedPref.getString(key.key, key .defaultValue as? String) as T?
            // A stored -1 is treated as no value
            Long::class -> sharedPref.getLong(key.key, key.defaultValue as? Long ?: -1L).let { if (it == -1L) { null } else { it as T } }
            // A Boolean never comes back as null: a missing key yields the key's default, or
            // false.
            Boolean::class -> sharedPref.getBoolean(key.key, key.defaultValue as? Boolean ?: false) as T
            else -> throw IllegalStateException("Unsupported type for get value")
        }
    }

    /**
     * The branch is chosen by the value's runtime type, not the key's type; a null value falls
     * through to else and throws before commit, so nothing is written.
     */
    fun <T>putValue(key: FensalorDevicePreferenceKey<out Any>, value: T?) {
        sharedPref.edit().apply {
            when(value) {
                is String -> putString(key.key, value)
                is ByteArray -> putString(key.key, value.toEncodedString())
                is Long -> putLong(key.key, value)
                is Boolean -> putBoolean(key.key, value)
                else -> throw IllegalStateException("Unsupported type for put value")
            }
            FensalorLogger.d("Preferences, saved value for key " + key.key)
        }.commit()
    }

    fun <T>remove(key: FensalorDevicePreferenceKey<T>) = sharedPref.edit(commit = true) { remove(key.key) }

    fun <T>replaceKey(oldKey: FensalorDevicePreferenceKey<T>, newKey: FensalorDevicePreferenceKey<T>) {
        // Returns with nothing changed when the old key has no value, for example a missing String
        // or a stored Long of -1.
        val value = getValue(oldKey) ?: return
        sharedPref
            .edit(commit = true) {
                // The removal and the put share one commit.
                remove(oldKey.key)
                when(value) {
                    is String -> putString(newKey.key, value)
                    is ByteArray -> putString(newKey.key, value.toEncodedString())
                    is Long -> putLong(newKey.key, value)
                    is Boolean -> putBoolean(newKey.key, value)
                    else -> throw IllegalStateException("Unsupported type for put value")
                }
            }
    }

    /**
     * Moves the stored Bluetooth address from the old GUID's key to the new GUID's key.
     */
    fun saveBluetoothAddress(oldGuid: String, newGuid: String) {
        replaceKey(FensalorDevicePreferenceKey.BluetoothAddress(oldGuid), FensalorDevicePreferenceKey.BluetoothAddress(newGuid))
    }

    /**
     * Every method above reads from or edits this store.
     */
    val sharedPref: SharedPreferences
}
