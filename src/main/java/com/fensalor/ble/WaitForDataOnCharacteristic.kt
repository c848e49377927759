/*
 * Suspends for the next channel value, giving null once the channel is closed.
 */
package com.fensalor.ble

import kotlinx.coroutines.channels.Channel

internal suspend fun waitForDataOnCharacteristic(channel: Channel<ByteArray>): ByteArray? {
    return channel.receiveCatching().getOrNull()
}
