package com.fensalor.ble

import bj.B
import bj.t
import bj.y_2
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
        producer: y_2<*>,
        extractor: y_2<*>
    ): BluetoothEvent.MtuChanged? {
        val source = B(producer, extractor)
        // Anything that is not an MTU change (e.g. a disconnect) resolves to the default value.
        return MtuChangedFilter(source, peripheral)
            .t() as? BluetoothEvent.MtuChanged ?: defaultValue
    }
}
