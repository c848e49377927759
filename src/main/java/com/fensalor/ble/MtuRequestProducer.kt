package com.fensalor.ble

import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class MtuRequestProducer(
    private val peripheral: FensalorBluetoothPeripheral,
    private val mtu: Int,
    private val defaultValue: BluetoothEvent.MtuChanged
) {
    /**
     * Returns as soon as the job is launched on ioScope, without waiting for the request; the
     * discarded Job makes this Unit.
     */
    suspend operator fun invoke(
        collector: FlowCollector<BluetoothEvent.MtuChanged>
    ): Unit = peripheral.ioScope.launch {
        // If the request could not be started, no callback will arrive, so emit the default.
        if (!peripheral.bluetoothGatt.requestMtu(mtu)) {
            collector.emit(defaultValue)
        }
    }.let {  }
}
