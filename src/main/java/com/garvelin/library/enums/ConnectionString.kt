/*
 * Defines five named constants with no fields, methods or data.
 */
package com.garvelin.library.enums

enum class ConnectionString {
    ACTIVE, READY, SET_UP, SYNC, PENDING
}
