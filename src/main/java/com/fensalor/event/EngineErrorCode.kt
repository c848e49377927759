/*
 * Lists engine-level failures as plain constants without numeric codes.
 */
package com.fensalor.event

enum class EngineErrorCode {
    BT_DISABLED,
    BT_PERMISSIONS_MISSING,
    USB_PERMISSION_DENIED,
    DEVICE_ADD_FAILED,
    DEVICE_REMOVE_FAILED,
}
