/*
 * Reports why BLE can't be used; it extends Exception directly rather than the device error
 * classes, and its message always comes from the Reason, with no constructor for custom text.
 */
package com.garvelin.util.exception

class BleUnavailableException : Exception {

    enum class Reason {

        SDK_VERSION, BLE_FEATURE;
        fun getMessage(): String {
            return when (this) {
                SDK_VERSION -> "Current SDK version is lesser than JellyBean MR2"
                BLE_FEATURE -> "This device is incapable of using BLE"
            }
        }

    }

    companion object {
        private const val serialVersionUID = 2631944674930941418L
    }

    val reason: Reason

    constructor(reason: Reason): super(reason.getMessage()) {
        this.reason = reason
    }

    constructor(reason: Reason, throwable: Throwable?): super(reason.getMessage(), throwable) {
        this.reason = reason
    }
}
