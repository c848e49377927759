/*
 * Error kinds that DeviceErrorActivity reads from its intent to choose the text it displays.
 */
package com.garvelin.library.activity

enum class DeviceErrorType {
    RECALL,
    BLE_COMMUNICATION
}
