/*
 * Wraps an NfcF tag so callers can send raw frames and get the tag's reply. Initialization needs
 * no setup, and every failure comes back as a null reply rather than an exception.
 */
package com.fenlevio.fensalor.device.nfc

import android.nfc.tech.NfcF
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import java.io.IOException
import timber.log.Timber

class NfcFDevice(portHandler: NfcPortHandler, tagTech: NfcF?) : NfcDevice(portHandler, tagTech) {

    /**
     * Sends no commands during initialization and always reports success.
     */
    override fun initialize(): Boolean {
        return true
    }

    /**
     * Wrapper method for connected tag's transceive method.
     */
    fun transceive(data: ByteArray): ByteArray? {
        Timber.d("Transceive")

        val tech = tagTech as NfcF?
        if (tech != null) {
            Timber.d("Check connected")
            try {
                if (tech.isConnected) {
                    Timber.d("NfcFDevice data to read --> ${data.joinToString("") { byte -> "".format(byte) }}")
                    val dataRead = tech.transceive(data)
                    Timber.d("NfcFDevice data read <-- ${dataRead.joinToString("") { byte -> "".format(byte) }}")
                    return dataRead
                } else {
                    Timber.d("Not connected")
                }
            } catch (e: IOException) {
                Timber.i(e, "IOException")
                disconnect()
            } catch (e: SecurityException) {
                Timber.i(e, "Permission Denial to Tag, is the tag gone?")
            }
        }
        return null
    }
}
