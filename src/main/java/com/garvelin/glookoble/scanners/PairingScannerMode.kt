/*
 * Scanning strategies a pairing scanner can be configured with.
 */
package com.garvelin.glookoble.scanners

enum class PairingScannerMode {
    ADDRESS,
    DEVICE_FILTER,
    DISCOVERY,
    NONE
}
