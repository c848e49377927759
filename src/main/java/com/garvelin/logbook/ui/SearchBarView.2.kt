package com.garvelin.logbook.ui

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Emits the latest received value once no newer value has arrived for [time] milliseconds.
 */
fun <T> ReceiveChannel<T>.debounce(time: Long): ReceiveChannel<T> {
    val channel = Channel<T>(Channel.CONFLATED)
    GlobalScope.launch {
        // Receiving on a closed source channel throws, which ends this loop.
        var value = receive()
        do {
            // Each new value restarts the timeout, so a value is sent only after time ms pass with
            // no newer one.
            value = select {
                onTimeout(time) {
                    channel.trySend(value)
                    // After sending, wait for the next value rather than sending the same one
                    // again.
                    receive()
                }
                onReceive { it }
            }
        } while (true)
    }
    return channel
}
