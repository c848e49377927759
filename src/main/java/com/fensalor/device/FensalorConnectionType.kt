/*
 * Lists the same three link kinds as ConnectDeviceTypeTransfer, but in a different order.
 */
package com.fensalor.device

enum class FensalorConnectionType {
    BLE, NFC, USB
}
