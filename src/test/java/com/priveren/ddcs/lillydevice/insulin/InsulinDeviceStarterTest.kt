package com.priveren.ddcs.lillydevice.insulin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.priveren.ddcs.lillydevice.common.ConnectionState
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InsulinDeviceStarterTest {

    /** A pen that is out of reach: every connection attempt ends with a lost link. */
    private val pen = object : RxBleDevice {
        override fun observeConnectionStateChanges(): Observable<RxBleConnection.RxBleConnectionState> = Observable.never()
        override fun getConnectionState() = RxBleConnection.RxBleConnectionState.DISCONNECTED
        override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> =
            Observable.error(BleDisconnectedException(macAddress))
        override fun establishConnection(autoConnect: Boolean, timeout: Timeout) = establishConnection(autoConnect)
        override fun getName() = "tempo-0001"
        override fun getMacAddress() = "00:11:22:33:44:55"
        override fun getBluetoothDevice(): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
    }

    @Test
    fun lostLinkEndsTheConnectAttemptDisconnected() {
        val starter = InsulinDeviceStarter(RuntimeEnvironment.getApplication())
        val states = starter.connectionState.test()

        val result = starter.connect(pen).test()
        result.awaitDone(5, TimeUnit.SECONDS)

        result.assertValue(false)
        assertEquals(listOf(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.DISCONNECTED), states.values())
    }
}
