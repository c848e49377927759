/*
 * Opens and closes the link to an NFC tag for its subclasses, which supply initialize and the
 * commands. Both methods work on the one tag technology given at construction, and the port
 * handler is kept for subclasses to use.
 */
package com.fenlevio.fensalor.device.nfc

import android.nfc.tech.TagTechnology
import com.fenlevio.fensalor.device.Device
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import java.io.IOException
import timber.log.Timber

/**
 * An NFC tag reached through one tag technology; subclasses send its commands.
 */
abstract class NfcDevice(protected val portHandler: NfcPortHandler, val tagTech: TagTechnology?) : Device {

    override fun connect(): Boolean {
        // With no tag technology there is nothing to open, so connect reports failure instead of
        // throwing.
        val tech = tagTech ?: return false
        return try {
            // Skipping connect on a tag that is already open lets connect be called twice. An
            // IOException from the platform is logged and turned into false.
            if (!tech.isConnected) {
                tech.connect()
            }
            true
        } catch (e: IOException) {
            Timber.e(e, "Could not connect to tag")
            false
        }
    }

    override fun disconnect() {
        try {
            // A null technology makes this a no-op, and an IOException from close is logged and
            // swallowed, so callers need not catch it.
            tagTech?.close()
        } catch (e: IOException) {
            Timber.e(e, "Could not close tag")
        }
    }
}
