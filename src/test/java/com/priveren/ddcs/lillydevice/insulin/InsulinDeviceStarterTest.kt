/*
 * Drives InsulinDeviceStarter with a pen that can never be reached and with raw byte records from
 * a Tempo smart button V5 profile. The record tests set deviceProfile before contextParser,
 * because the parser is built from that profile. The fetch test echoes writeCommand and loads the
 * data, status and response observables before each fetchAllDoses. It then reads, from
 * doseSubject, the contexts that were reported without a matching dose.
 */
package com.priveren.ddcs.lillydevice.insulin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import app.insulin.GlucoseReading
import app.insulin.InsulinDose
import com.priveren.ddcs.lillydevice.common.ConnectionState
import com.priveren.ddcs.lillydevice.common.Message
import device.parse.ExtendedRecordParser
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID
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
        // The state stream never emits, so every ConnectionState seen in the test comes from the
        // starter itself.
        override fun observeConnectionStateChanges(): Observable<RxBleConnection.RxBleConnectionState> = Observable.never()
        override fun getConnectionState() = RxBleConnection.RxBleConnectionState.DISCONNECTED
        override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> =
            Observable.error(BleDisconnectedException(macAddress))
        // The timeout overload delegates to the plain one, so both ways of connecting fail the
        // same way.
        override fun establishConnection(autoConnect: Boolean, timeout: Timeout) = establishConnection(autoConnect)
        override fun getName() = "tempo-0001"
        override fun getMacAddress() = "00:11:22:33:44:55"
        override fun getBluetoothDevice(): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
    }

    @Test
    fun lostLinkEndsTheConnectAttemptDisconnected() {
        val starter = InsulinDeviceStarter(RuntimeEnvironment.getApplication())
        // The subscription starts before connect, so the initial DISCONNECTED state is recorded
        // too.
        val states = starter.connectionState.test()

        val result = starter.connect(pen).test()
        result.awaitDone(5, TimeUnit.SECONDS)

        // A lost link ends in a single false value, not in an error.
        result.assertValue(false)
        // Only one CONNECTING appears between the two DISCONNECTED states, so the failed attempt
        // is not retried.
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
        // The same dose and context pair is handled a second time.
        starter.handleRecords(pair)

        // After the repeat, the record stored under sequence number 5 must still be a valid
        // reading.
        assertTrue((starter.doseHistory[5] as GlucoseReading).isValid)
    }

    @Test
    fun fetchReportsContextsWithoutTheirDoseOnce() {
        val starter = object : InsulinDeviceStarter(RuntimeEnvironment.getApplication()) {
            // writeCommand just returns its payload, so no BLE write is made and the fetch goes on
            // straight to the prepared responses.
            override fun writeCommand(commandUuid: UUID, payload: ByteArray) = Single.just(payload)
        }
        starter.deviceProfile = InjectorConfig.getTempoSmartButtonV5Config()
        starter.contextParser = ExtendedRecordParser(starter.deviceProfile)
        // The subscription starts before both fetches, so every reported list is captured in
        // order.
        val reported = starter.doseSubject.test()
        // dose 5 with its context attached (flag bit 6), a context 6 whose dose did not come, and
        // the response that ends the fetch
        starter.responseDataObs = Observable.just(byteArrayOf(0x40, 0, 5, 0, 0, -1, -1, -1, -1, 0))
        // There are contexts for 5 and 6, but only dose 5 arrives, so context 6 has no dose.
        starter.responseStatusObs = Observable.just(byteArrayOf(0, 0, 5, 0), byteArrayOf(0, 0, 6, 0))
        starter.responseObs = Observable.just(byteArrayOf(6, 0, 1, 1))

        starter.fetchAllDoses().test().awaitDone(5, TimeUnit.SECONDS).assertComplete()
        // the next fetch brings dose 7 and no contexts
        starter.responseDataObs = Observable.just(byteArrayOf(0, 0, 7, 0, 0, -1, -1, -1, -1, 0))
        starter.responseStatusObs = Observable.empty<ByteArray>()
        // The second fetch has dose 7 and no contexts at all.
        starter.fetchAllDoses().test().awaitDone(5, TimeUnit.SECONDS).assertComplete()

        // Each emission is a list of InsulinDose contexts, mapped here to their sequence numbers.
        val unassigned = reported.values().map { (it as List<*>).map { context -> (context as InsulinDose).sequenceNumber } }
        // The first fetch reports [6] and the second reports an empty list, so the unmatched
        // context is not reported again.
        assertEquals(listOf(listOf(6), listOf<Int>()), unassigned)
    }
}
