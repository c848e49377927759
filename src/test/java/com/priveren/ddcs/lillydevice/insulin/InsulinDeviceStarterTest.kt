package com.priveren.ddcs.lillydevice.insulin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import app.insulin.GlucoseReading
import com.priveren.ddcs.lillydevice.common.ConnectionState
import com.priveren.ddcs.lillydevice.common.Message
import device.parse.ExtendedRecordParser
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test
    fun repeatedDoseWithContextIsStoredAsBuiltRecord() {
        val starter = InsulinDeviceStarter(RuntimeEnvironment.getApplication())
        starter.deviceProfile = InjectorConfig.getTempoSmartButtonV5Config()
        starter.contextParser = ExtendedRecordParser(starter.deviceProfile)
        // dose 5 (flags, sequence, time offset, rate) and its context (flags, sequence)
        val pair = listOf(
            Message(Message.MessageType.DOSE, byteArrayOf(0, 0, 5, 0, 0, -1, -1, -1, -1, 0)),
            Message(Message.MessageType.CONTEXT, byteArrayOf(0, 0, 5, 0)))

        starter.handleRecords(pair)
        starter.handleRecords(pair)

        assertTrue((starter.doseHistory[5] as GlucoseReading).isValid)
    }
}
