/*
 * Sealed result with two data-free cases: PermissionAllow or PermissionError.
 */
package com.fensalor.device.specification

internal sealed interface ConnectPermission {
    object PermissionAllow: ConnectPermission
    object PermissionError : ConnectPermission
}
