/*
 * Outcome of a USB permission event: no data, or a request code.
 */
package com.fensalor.extensions

sealed interface UsbPermissionResult {
    object NoData: UsbPermissionResult
    data class PermissionChange(val extraRequestCode: Int): UsbPermissionResult
}
