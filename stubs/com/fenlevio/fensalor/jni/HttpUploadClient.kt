// Stand-in for the native analyzer upload of the device engine library (native-lib), which can't
// be had: posts the extracted bytes over HTTP and reads the upload's result back as JSON.
//   POST {analyzeUrl}/analyzer/upload/{connectionType}/{extractorName}  body: the bytes
//        headers Authorization, X-Event-Id, X-Country, X-Os, X-Device-Code, X-Device-Id,
//        X-Device-Name, X-Device-Model, X-Device-Os-Version, X-Swid; 2xx -> 0, else the HTTP code
//   GET  {url}/analyzer/upload/{eventId}  (Bearer token) -> {"guid": ..., "lastSyncTimestamp": ...}
package com.fenlevio.fensalor.jni

import com.fensalor.network.FensalorUploadResponse
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpUploadClient : UploadClient {

    override fun sendDataToAnalyzer(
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
    ): Int = try {
        val url = URL("${analyzeUrl.trimEnd('/')}/analyzer/upload/${enc(connectionType)}/${enc(extractorName)}")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        mapOf(
            "Authorization" to authorization, "X-Event-Id" to uuid, "X-Country" to country, "X-Os" to os,
            "X-Device-Code" to deviceCode, "X-Device-Id" to id, "X-Device-Name" to deviceName,
            "X-Device-Model" to deviceModel, "X-Device-Os-Version" to deviceOSVersion, "X-Swid" to swid
        ).forEach { (key, value) -> connection.setRequestProperty(key, value) }
        connection.outputStream.use { it.write(bytes) }
        val code = connection.responseCode
        connection.disconnect()
        if (code in 200..299) 0 else code
    } catch (e: IOException) {
        -1
    }

    override fun getUploadResponse(url: String, token: String, eventId: String, caCertPath: String): FensalorUploadResponse? =
        try {
            val connection = URL("${url.trimEnd('/')}/analyzer/upload/${enc(eventId)}").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { Gson().fromJson(it, FensalorUploadResponse::class.java) }
            } else {
                null
            }
        } catch (e: IOException) {
            null
        }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
