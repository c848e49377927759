/*
 * Two-state flag for whether a device link is currently established.
 */
package com.fensalor.device

enum class FensalorConnectionState {

    NOT_CONNECTED,
    CONNECTED
}
