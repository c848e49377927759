/*
 * Forwards a characteristic notification's bytes to a channel, then lets the device specification
 * decide whether to queue an extraction.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

internal suspend fun FensalorBluetoothDevice.sendCharacteristicChanged(
    channel: SendChannel<ByteArray>,
    characteristicChanged: BluetoothEvent.CharacteristicChanged,
    logIdentifier: String
) {
    try {
        channel.send(characteristicChanged.value)
    } catch (ex: ClosedSendChannelException) {
        // A closed channel is only logged, so the extraction check below still runs.
        FensalorLogger.e(ex, "$logIdentifier: Cannot send data to channel, closed")
    }

    if (currentDevice.bluetoothSpecification.runStartExtractOnCharacteristicChanged(
            characteristicChanged
        )
    ) {
        FensalorLogger.d("$logIdentifier: run startExtraction on notifying")
        // Launched on ioScope, so this function returns without waiting for the extraction to be
        // queued.
        ioScope.launch { enqueueExtraction(false) }
    } else {
        FensalorLogger.d("$logIdentifier: skip startExtraction on notifying")
    }
}
