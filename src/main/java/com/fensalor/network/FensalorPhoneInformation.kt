/*
 * Gathers device and app details: the platform supplies manufacturer and model, the package
 * manager supplies the app version, and a random device id is read from preferences or, on first
 * use, generated and stored.
 */
package com.fensalor.network

import android.content.Context
import android.os.Build
import com.fensalor.extensions.getPackageInfoCompat
import com.fensalor.util.preferences.FensalorDevicePreferenceKey
import com.fensalor.util.preferences.FensalorPreferences
import java.util.UUID

internal data class FensalorPhoneInformation(
    val context: Context,
    val fensalorPrefs: FensalorPreferences,
    override val os: String = "android",
    override val deviceManufacturer: String = Build.MANUFACTURER,
    override val deviceModel: String = Build.MODEL,
    override val applicationVersion: String = context.getPackageInfoCompat(context.packageName).versionName
) : FensalorPhoneInformationProvider {
    private val deviceIdKey = FensalorDevicePreferenceKey.Regular<String>("device_id", String::class, null)

    // Generated once and persisted so the same id is reused across launches
    override val deviceId: String = fensalorPrefs.getValue(deviceIdKey) ?: UUID.randomUUID().toString().also {
        // Saving here means any later construction reads this id instead of making a new one.
        fensalorPrefs.putValue(deviceIdKey, it)
    }

    /**
     * Built on each read, so os "android" and version "2.1" give "android:2.1".
     */
    override val softwareVersion: String
        get() = "$os:$applicationVersion"
}
