package com.fensalor.di

/**
 * Qualifiers identifying the supported device protocols.
 */
enum class FensalorDeviceProtocolQualifier {
    /**
     * Reordering constants changes their ordinal values.
     */
    BLUETOOTH,
    USB,
    NFC
}
