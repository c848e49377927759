package com.fenlevio.fensalor.device

/**
 * A device a port handler talks to: it is connected, initialized, then disconnected.
 */
interface Device {
    fun connect(): Boolean

    fun initialize(): Boolean

    fun disconnect()
}
