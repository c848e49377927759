/*
 * Defines a fixed set of connection states with no fields or behaviour.
 */
package com.garvelin.library.enums

enum class ConnectedStatus {
    CONNECTED, DISCONNECTED, NOT_PAIRED, PENDING, RECALLED, STANDBY
}
