/*
 * Bluetooth device error that records which connection setup stage timed out; every constructor
 * requires that stage, and the message falls back to a text chosen by stage.
 */
package com.garvelin.util.exception

import com.garvelin.util.BluetoothCommInitState

class BleTimeoutException : BluetoothDeviceException {

    val initState: BluetoothCommInitState

    constructor(initState: BluetoothCommInitState): super() {
        this.initState = initState
    }
    constructor(initState: BluetoothCommInitState, detailMessage: String?): super(detailMessage) {
        this.initState = initState
    }
    constructor(initState: BluetoothCommInitState, throwable: Throwable?): super(throwable) {
        this.initState = initState
    }
    constructor(initState: BluetoothCommInitState, detailMessage: String?, throwable: Throwable?):
            super(detailMessage, throwable) {
        this.initState = initState
    }

    /**
     * A non-empty message given at construction wins; with none, a DISCOVERING_SERVICES state
     * yields "BLE Discovering Services Timeout". The when has no else branch, so it must name
     * every state, and the getter never returns null.
     */
    override val message: String
        get() {
            var msg = super.message
            if (msg != null && msg.isNotEmpty()) {
                return msg
            }

            msg = when(initState) {
                BluetoothCommInitState.CONNECTING ->
                    "BLE Connection Timeout"
                BluetoothCommInitState.DISCOVERING_SERVICES ->
                    "BLE Discovering Services Timeout"
                BluetoothCommInitState.CONFIGURING_CHARACTERISTICS ->
                    "BLE Configuring Characteristics Timeout"
                BluetoothCommInitState.CONNECTION_ESTABLISHED ->
                    "Connection established"
            }

            return msg
        }

    companion object {
        private const val serialVersionUID = -856210618129357607L
    }
}
