/*
 * Sends a byte array to the analyzer URL through Uploader.upload and returns its result code. It
 * takes the swid from UploaderUtility.getSwid, the cookie and user from AppPreferences, and device
 * details from DeviceInformation, then retries up to three times until the code is 0.
 */
package com.garvelin.devicesync.util

import android.content.Context
import app.preferences.AppPreferences
import com.fenlevio.fensalor.network.UploadConfig
import com.garvelin.data.models.DeviceInformation
import com.garvelin.localpersistence.DefaultUrlProvider
import com.garvelin.util.Logging
import com.fenlevio.fensalor.network.Uploader

/**
 * Utility used for uploading binary device data to the analyzer
 */
object AnalyzerDataUploader {
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Returns -1 when credentials are missing or the native link fails; otherwise it returns the
     * code from the last attempt, so three non-zero results such as 5, 5, 5 return 5.
     */
    fun uploadToAnalyzer(context: Context, type: String, extractorName: String, data: ByteArray): Int {
        logger.i("Calling uploadToAnalyzer\nType: $type\nExtractor: $extractorName")
        val swid = UploaderUtility.getSwid(context)
        val authorizationCookie = AppPreferences.getCookiesString(context)
        val user = AppPreferences.getGKUser(context)
        val garvelinCode = user?.garvelinCode
        // An upload is attempted only when both the cookie and the user's garvelinCode are
        // non-empty.
        if (authorizationCookie != null && authorizationCookie.isNotEmpty() && garvelinCode != null && garvelinCode.isNotEmpty()) {

            val analyzerUrl = DefaultUrlProvider.getAnalyzerUrl(context)
            val config = UploadConfig(analyzerUrl, authorizationCookie, swid)
            // Collected once before the loop, so every retry sends the same device fields.
            val deviceInformation = DeviceInformation.collect(context)

            // Set default response code to failed
            var result = -1
            // Counts only attempts that returned; an UnsatisfiedLinkError leaves the method at
            // once, with no retry.
            var attempt = 0

            // Retry the upload until it succeeds, at most 3 attempts
            while (result != 0 && attempt < 3) {
                try {
                    result =
                        Uploader.upload(
                            context,
                            config,
                            type,
                            extractorName,
                            data,
                            garvelinCode,
                            deviceInformation.deviceId,
                            deviceInformation.deviceManufacturer,
                            deviceInformation.deviceModel,
                            deviceInformation.os + ":" + deviceInformation.applicationVersion
                        )
                    attempt++
                } catch (error: UnsatisfiedLinkError) {
                    logger.e("Failed to upload: UnsatisfiedLinkError")
                    error.printStackTrace()
                    return -1
                }
            }
            return result
        } else {
            return -1
        }
    }
}
