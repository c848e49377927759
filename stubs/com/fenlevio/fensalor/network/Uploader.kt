// Stand-in for the native upload entry of the device engine library (native-lib), which can't be
// had: hands the extracted bytes to HttpUploadClient, which posts them to the config's URL.
// Returns 0 on success, otherwise an error code.
package com.fenlevio.fensalor.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.fenlevio.fensalor.jni.HttpUploadClient
import java.util.UUID

object Uploader {

    @JvmStatic
    fun upload(context: Context, config: UploadConfig, type: String, extractorName: String, data: ByteArray): Int =
        upload(
            context, config, type, extractorName, data, "",
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            Build.MANUFACTURER, Build.MODEL, "android ${Build.VERSION.RELEASE}"
        )

    @JvmStatic
    @Suppress("LongParameterList")
    fun upload(
        context: Context,
        config: UploadConfig,
        type: String,
        extractorName: String,
        data: ByteArray,
        garvelinCode: String,
        deviceId: String,
        manufacturer: String,
        model: String,
        os: String
    ): Int = HttpUploadClient().sendDataToAnalyzer(
        connectionType = type,
        extractorName = extractorName,
        bytes = data,
        analyzeUrl = config.url,
        authorization = config.token,
        country = config.country,
        uuid = UUID.randomUUID().toString(),
        os = os,
        caCertPath = "",
        deviceCode = garvelinCode,
        id = deviceId,
        deviceName = manufacturer,
        deviceModel = model,
        deviceOSVersion = Build.VERSION.RELEASE ?: "",
        swid = config.swid
    )
}
