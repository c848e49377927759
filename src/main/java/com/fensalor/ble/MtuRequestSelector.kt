package com.fensalor.ble

import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.SharedFlow
import com.fensalor.event.BluetoothEvent

internal class MtuRequestSelector(
    private val defaultValue: BluetoothEvent.MtuChanged,
    private val peripheral: FensalorBluetoothPeripheral,
) {
    /**
     * Never returns null despite the nullable type: any result that is not MtuChanged becomes
     * defaultValue.
     */
    suspend operator fun invoke(
        producer: SharedFlow<*>,
        extractor: SharedFlow<*>
    ): BluetoothEvent.MtuChanged? {
        val source = merge(producer, extractor)
        // Anything that is not an MTU change (e.g. a disconnect) resolves to the default value.
        return MtuChangedFilter(source, peripheral)
            .firstOrNull() as? BluetoothEvent.MtuChanged ?: defaultValue
    }
}
