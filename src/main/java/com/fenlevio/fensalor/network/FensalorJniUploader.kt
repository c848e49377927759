/*
 * Implements UploadClient by declaring native upload calls and preparing the CA certificate file
 * that they take as a path. getCaCertPath copies the bundled cacert.pem asset into the cache
 * directory once per instance and returns its path, which callers pass as uploadCaCertPath.
 */
package com.fenlevio.fensalor.network

import android.content.Context
import android.content.res.AssetManager
import com.fensalor.network.FensalorUploadResponse
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import com.fenlevio.fensalor.jni.UploadClient

class FensalorJniUploader : UploadClient {
    private val cacertCopied = AtomicBoolean(false)

    private fun copyCaCert(path: String, assetManager: AssetManager) {
        val existingCertFile = File(path)

        // Any earlier copy is deleted first, so the asset is written onto a fresh file.
        if (existingCertFile.exists()) {
            existingCertFile.delete()
        }

        val cacertFile = assetManager.open(Companion.CA_CERT_NAME)
        val out = FileOutputStream(File(path))
        val buf = ByteArray(1024)
        var len: Int
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while (cacertFile.read(buf).also { len = it } != -1) {
            out.write(buf, 0, len)
        }
        cacertFile.close()
        out.flush()
        out.close()
    }

    fun getCaCertPath(context: Context): String {
        val caCertPath = context.cacheDir.resolve(Companion.CA_CERT_NAME).path
        // Locking on the flag makes concurrent first calls copy only once; the flag is set only
        // after copyCaCert returns, so an exception leaves it false and the next call retries.
        synchronized(cacertCopied) {
            if (!cacertCopied.get()) {
                copyCaCert(caCertPath, context.assets)
                cacertCopied.set(true)
            }
        }
        return caCertPath
    }

    @Suppress("TooManyFunctions")
    override external fun sendDataToAnalyzer(
        interfaceName: String,
        extractorName: String,
        data: ByteArray,
        uploadUrl: String,
        uploadToken: String,
        uploadCountry: String,
        eventId: String,
        os: String,
        uploadCaCertPath: String,
        garvelinCode: String,
        deviceId: String,
        deviceManufacturer: String,
        deviceModel: String,
        softwareVersion: String,
        swid: String
    ): Int

    override external fun getUploadResponse(
        uploadUrl: String,
        uploadToken: String,
        eventId: String,
        uploadCaCertPath: String
    ): FensalorUploadResponse?

    companion object {
        private const val CA_CERT_NAME = "cacert.pem"
    }
}
