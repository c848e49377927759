/*
 * Declares removing a device by serial number, with an optional listener.
 */
package com.garvelin.library.servertasks

import com.garvelin.networking.ApiListener

interface IGlucoseDisconnectApi {
    fun disconnect(serialNumber: String, listener: ApiListener<Void>?)
}
