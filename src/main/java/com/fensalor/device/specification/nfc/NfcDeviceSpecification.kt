package com.fensalor.device.specification.nfc

import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.specification.FensalorDeviceSpecification
import java.nio.charset.StandardCharsets

interface NfcDeviceSpecification : FensalorDeviceSpecification {
    fun write(data: ByteArray, transceive: ((ByteArray) -> ByteArray?)) : Boolean
    fun read(transceive: ((ByteArray) -> ByteArray?)) : ByteArray?
    fun initialize(transceive: ((ByteArray) -> ByteArray?)): Boolean = true

    /**
     * Gets extra medication GUID data for the given GUID
     *
     * @param guid The medication GUID to create extra data for
     * @return The extra data as a byte array, or null if the GUID is empty
     */
    fun getExtraMedicationGuidData(guid: String): ByteArray? {
        // The bytes are the fixed prefix followed by the GUID in UTF-8. For example, "abc" becomes
        // the bytes of "!TAG!MEDICATIONGUID!abc".
        val guidData = "${TAG_MEDICATION_GUID_PREFIX}$guid".toByteArray(StandardCharsets.UTF_8)
        // An empty GUID gives null rather than the bare prefix.
        return if (guid.isNotEmpty()) guidData else null
    }

    /**
     * NFC specifications keep no per-GUID state, so GUID changes and removals do nothing.
     */
    override fun onGuidChanged(oldGuid: String, newGuid: String) { }

    override fun removeDevice(guid: String) { }

    companion object {
        private const val TAG_MEDICATION_GUID_PREFIX = "!TAG!MEDICATIONGUID!"
    }
}
