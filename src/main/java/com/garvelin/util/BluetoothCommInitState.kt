/*
 * Four states naming the stages of bringing up a Bluetooth connection.
 */
package com.garvelin.util

enum class BluetoothCommInitState {
    CONNECTING,
    DISCOVERING_SERVICES,
    CONFIGURING_CHARACTERISTICS,
    CONNECTION_ESTABLISHED
}
