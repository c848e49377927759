/*
 * Link kind that each ConnectDeviceType variant carries as its default transfer.
 */
package com.fensalor.device

enum class ConnectDeviceTypeTransfer {
    BLE, USB, NFC
}
