package com.fenlevio.fensalor.jni

import com.fensalor.network.FensalorUploadResponse

/**
 * Uploads extracted device data to the analyzer and fetches the result of an upload.
 * sendDataToAnalyzer returns 0 on success, otherwise an error code.
 */
interface UploadClient {
    @Suppress("LongParameterList")
    fun sendDataToAnalyzer(
        connectionType: String,
        extractorName: String,
        bytes: ByteArray,
        analyzeUrl: String,
        authorization: String,
        country: String,
        uuid: String,
        os: String,
        caCertPath: String,
        deviceCode: String,
        id: String,
        deviceName: String,
        deviceModel: String,
        deviceOSVersion: String,
        swid: String
    ): Int

    fun getUploadResponse(url: String, token: String, eventId: String, caCertPath: String): FensalorUploadResponse?
}
