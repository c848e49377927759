package com.fenlevio.fensalor.device.nfc

/**
 * The NFC stack's tag target types, passed to the extraction as numbers.
 */
enum class TargetType(val type: Int) {
    TARGET_TYPE_ISO14443_3A(1),
    TARGET_TYPE_FELICA(4),
    TARGET_TYPE_ISO15693(5)
}
