package com.fenlevio.fensalor.extractor

/**
 * The transport an extractor reads from.
 */
enum class ExtractorType {
    BT,
    NFC,
    USB
}
