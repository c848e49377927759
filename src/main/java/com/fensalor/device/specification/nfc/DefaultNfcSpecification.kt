/*
 * Singleton NFC specification that supports neither reading nor writing.
 */
package com.fensalor.device.specification.nfc

object DefaultNfcSpecification : NfcDeviceSpecification {
    override fun read(transceive: (ByteArray) -> ByteArray?): ByteArray? {
        error("NFC Read is not supported for DefaultNfcSpecification")
    }

    /**
     * Like read, throws IllegalStateException via error() without invoking transceive, so no
     * Boolean is ever returned.
     */
    override fun write(data: ByteArray, transceive: (ByteArray) -> ByteArray?): Boolean {
        error("NFC Write is not supported for DefaultNfcSpecification")
    }
}
