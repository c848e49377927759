/*
 * Enumerates how a sync device moves its data; GoalsDataSource singles out CLOUD.
 */
package com.garvelin.syncdevicetypes

enum class TransportType {
    // Sync devices
    CLOUD, BLUETOOTH, USB, MICROCONTROLLER, AUDIO, NFC_PLATE, INSULET, MEDTRONIC, VERIO_USB, VALIDIC, ACON_BLE, UPLOADER
}
