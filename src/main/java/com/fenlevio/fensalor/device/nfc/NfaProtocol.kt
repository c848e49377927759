package com.fenlevio.fensalor.device.nfc

/**
 * The NFC stack's protocol numbers, passed to the extraction.
 */
enum class NfaProtocol(val type: Int) {
    NFA_PROTOCOL_T3T(3),
    NFA_PROTOCOL_ISO_DEP(4),
    NFA_PROTOCOL_15693(6)
}
